/*
 * Runs a subclass's run() on a background thread with an optional timeout and reports progress and
 * outcome to registered listeners. startWithTimeout starts an AsyncOperationThread, which calls
 * runWithTimeout, which starts a ListenedTaskThread for run() and waits on waitLock until an
 * OperationCompletionListener marks the operation finished. The stateLock guards state changes and
 * lets cancel() block until a terminal state is stored. The waitLock guards cancelled, finished
 * and error between the waiting thread and the worker. Listener calls go through the host's
 * callSerially while useEventThread is set, otherwise they run directly on the notifying thread.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public abstract class AsyncOperation {
    /**
     * Each notification copies this vector into an array under the vector's lock and then calls
     * listeners outside it, so a listener may add or remove listeners during delivery.
     */
    private Vector listeners = new Vector();
    private String failedText = "Operation failed.";
    private String succeededText = "Operation succeeded.";
    private String cancelledText = "Operation cancelled.";
    private boolean useEventThread = true;
    /**
     * Values set in the shown code are 0 before start, 1 while running, and the terminal values 17
     * succeeded, 18 failed and 20 cancelled; each terminal value has bit 0x10 set (0x11, 0x12,
     * 0x14), which cancel() tests.
     */
    public int state = 0;
    public String statusMessage;
    protected boolean cancelled;
    final Object stateLock = new Object();
    final Object waitLock = new Object();
    /**
     * Holds the failure as a wrapper whose cause keeps the original exception type.
     */
    WrappedException2 error;
    /**
     * Set only by OperationCompletionListener under waitLock; after its wait, runWithTimeout reads
     * it to tell completion from a timeout or cancel.
     */
    boolean finished = false;

    public AsyncOperation() {
    }

    public final void setUseEventThread(final boolean useEventThread) {
        this.useEventThread = false;
    }

    /**
     * Returns at once; the timeout is in milliseconds, and zero or less lets the operation run
     * with no limit.
     */
    public final void startWithTimeout(final long timeout) {
        final AsyncOperationThread asyncOperationThread = new AsyncOperationThread(this, timeout);
        asyncOperationThread.setPriority(1);
        asyncOperationThread.start();
    }

    protected abstract void run() throws IOException, SyncCollectionException, ServiceException2;

    protected final void notifyListeners(final String statusMessage) {
        // Snapshotting the state means every listener in this round gets the same value even if
        // the worker changes state meanwhile.
        final int state = this.state;
        final OperationListener[] array2;
        synchronized (this.listeners) {
            array2 = new OperationListener[this.listeners.size()];
            this.listeners.copyInto(array2);
        }
        for (int i = 0; i < array2.length; ++i) {
            final OperationListener operationListener = array2[i];
            if (this.useEventThread) {
                try {
                    ApplicationController.getInstance().getHost().callSerially(new ListenerUpdateTask(this, operationListener, state, statusMessage));
                } catch (SerialCallException ex) {
                    // A failed hand-off skips only this listener; the loop goes on with the rest.
                    ex.printStackTrace();
                }
            } else {
                try {
                    operationListener.onUpdate(state, statusMessage);
                } catch (Throwable t) {
                    // Logging instead of rethrowing keeps one faulty listener from stopping
                    // delivery to the others.
                    Log.errorWithCause("AsynchronousOperationListener::update", t);
                }
            }
        }
        // Stored after dispatch, so with event-thread delivery it may be set before listeners have
        // actually run.
        this.statusMessage = statusMessage;
    }

    /**
     * Only the terminal states 17, 18 and 20 produce a message; state 1 and any other value notify
     * nobody.
     */
    protected final void notifyStateListeners() {
        switch (this.state) {
            case 17: {
                this.notifyListeners(this.succeededText);
                break;
            }
            case 18: {
                this.notifyListeners(this.failedText);
                break;
            }
            case 20: {
                this.notifyListeners(this.cancelledText);
                break;
            }
        }
    }

    /**
     * Returns at once if a terminal state is already stored. Otherwise it sets cancelled under
     * waitLock and wakes runWithTimeout, then waits on stateLock, which the wait releases, until
     * AsyncOperationThread stores a terminal state and notifies. Locks are taken stateLock first,
     * then waitLock.
     */
    public void cancel() {
        synchronized (this.stateLock) {
            if ((this.state & 0x10) != 0x0) {
                return;
            }
            synchronized (this.waitLock) {
                this.cancelled = true;
                this.waitLock.notify();
            }
            try {
                // An interrupt ends the wait silently and cancel() returns.
                this.stateLock.wait();
            } catch (InterruptedException ex) {
            }
        }
    }

    public abstract Object getResult() throws ServiceException2, WrappedException2, PoolException;

    /**
     * Unwraps the cause so callers see the original type: a timeout recorded as
     * WrappedException2(PoolException) is thrown as that PoolException; causes of other types are
     * thrown as the wrapper itself.
     */
    protected final void throwIfFailed() throws ServiceException2, WrappedException2, PoolException {
        if (this.error != null) {
            if (this.error.getCause() instanceof PoolException) {
                throw (PoolException) this.error.getCause();
            }
            if (this.error.getCause() instanceof ServiceException2) {
                throw (ServiceException2) this.error.getCause();
            }
            throw this.error;
        }
    }

    /**
     * Duplicates are not checked, so a listener added twice is notified twice.
     */
    public final void addListener(final OperationListener obj) {
        if (obj == null) {
            throw new IllegalArgumentException("AsynchronousOperationListener cannot be null.");
        }
        this.listeners.addElement(obj);
    }

    /**
     * removeElement drops only the first matching entry; null is ignored.
     */
    public final void removeListener(final OperationListener operationListener) {
        if (operationListener != null) {
            this.listeners.removeElement(operationListener);
        }
    }

    /**
     * Holding waitLock while starting the worker means the completion listener, which needs the
     * same lock, cannot notify before this thread is waiting. Outcomes: with n = 5000 and no
     * completion within 5000 ms, cancelled is set and a PoolException is thrown; if cancel() woke
     * the wait, a ServiceException2 is thrown; on completion with an error, the original cause is
     * rethrown.
     */
    static void runWithTimeout(final AsyncOperation asyncOperation, final long n) throws Throwable {
        final AsyncOperation asyncOperation2 = asyncOperation;
        final OperationCompletionListener operationCompletionListener = new OperationCompletionListener(asyncOperation2);
        final ListenedTask listenedTask = new OperationRunnable(asyncOperation2, operationCompletionListener);
        synchronized (asyncOperation2.waitLock) {
            if (asyncOperation2.cancelled) {
                throw new ServiceException2("operation was cancelled before starting");
            }
            listenedTask.thread = new ListenedTaskThread(listenedTask);
            listenedTask.thread.setPriority(1);
            listenedTask.thread.start();
            // A timeout of zero or less waits until completion or cancel.
            if (n > 0L) {
                asyncOperation2.waitLock.wait(n);
            } else {
                asyncOperation2.waitLock.wait();
            }
            // The wait also returns on cancel()'s notify or on expiry, so finished, not the
            // wake-up itself, decides the outcome.
            if (!asyncOperation2.finished) {
                if (!asyncOperation2.cancelled) {
                    asyncOperation2.cancelled = true;
                    throw new PoolException("operation timed out after " + n + " milliseconds");
                }
                throw new ServiceException2("operation was cancelled after starting");
            } else if (asyncOperation2.error != null) {
                // Throwing the raw cause lets AsyncOperationThread's catch clauses classify it by
                // its real type.
                throw asyncOperation2.error.getCause();
            }
        }
    }

    /**
     * Same snapshot and dispatch pattern as notifyListeners but calls onCompleted;
     * AsyncOperationThread calls it from a finally block, so it runs whatever the outcome.
     */
    static void notifyCompleted(final AsyncOperation asyncOperation) {
        final OperationListener[] array2;
        synchronized (asyncOperation.listeners) {
            array2 = new OperationListener[asyncOperation.listeners.size()];
            asyncOperation.listeners.copyInto(array2);
        }
        for (int i = 0; i < array2.length; ++i) {
            final OperationListener operationListener = array2[i];
            if (asyncOperation.useEventThread) {
                try {
                    ApplicationController.getInstance().getHost().callSerially(new CompletionNotifier(asyncOperation, operationListener));
                } catch (SerialCallException ex) {
                    ex.printStackTrace();
                }
            } else {
                try {
                    operationListener.onCompleted();
                } catch (Throwable t) {
                    Log.errorWithCause("AsynchronousOperationListener::completed", t);
                }
            }
        }
    }
}

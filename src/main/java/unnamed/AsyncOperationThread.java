/*
 * Drives one AsyncOperation from start to a terminal state on its own thread. Each outcome stores
 * its state under stateLock and notifies so a blocked cancel() returns, then records the error and
 * notifies state listeners. A PoolException (timeout) and any other throwable end in state 18, a
 * ServiceException2 (cancellation) in state 20. Completion listeners are told in every case.
 */
package unnamed;

final class AsyncOperationThread extends Thread
{
  private final long timeout;
  private final AsyncOperation operation;

  AsyncOperationThread(AsyncOperation thisp, long l) {
    this.operation = thisp;
    this.timeout = l;
  }

  public final void run() {
    try {
      // Checking cancelled and setting state 1 under one lock keeps cancel() from seeing a state
      // between the two.
      synchronized (this.operation.stateLock) {
        if (this.operation.cancelled) {
          // Caught below like any ServiceException2, so a cancel before start ends in state 20.
          throw new ServiceException2("Operation cancelled prior to starting.");
        }
        this.operation.state = 1;
      }
      this.operation.notifyStateListeners();
      AsyncOperation.runWithTimeout(this.operation, this.timeout);
      synchronized (this.operation.stateLock) {
        this.operation.state = 17;
        this.operation.stateLock.notify();
      }
      this.operation.notifyStateListeners();
    }
    catch (PoolException ex) {
      synchronized (this.operation.stateLock) {
        this.operation.state = 18;
        this.operation.stateLock.notify();
      }
      this.operation.error = new WrappedException2(ex);
      this.operation.notifyStateListeners();
    }
    catch (ServiceException2 sx) {
      synchronized (this.operation.stateLock) {
        this.operation.state = 20;
        this.operation.stateLock.notify();
      }
      this.operation.error = new WrappedException2(sx);
      this.operation.notifyStateListeners();
    }
    catch (Throwable t) {
      synchronized (this.operation.stateLock) {
        this.operation.state = 18;
        this.operation.stateLock.notify();
      }
      this.operation.error = new WrappedException2(t);
      this.operation.notifyStateListeners();
    }
    finally {
      AsyncOperation.notifyCompleted(this.operation);
    }
  }
}

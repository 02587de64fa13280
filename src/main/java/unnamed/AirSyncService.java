package unnamed;

import java.util.Vector;

import javax.microedition.pim.ContactList;
import javax.microedition.pim.EventList;

/**
 * The sync engine: its account, command channel and status, the collections it syncs and the
 * states its thread runs through.
 */
public final class AirSyncService implements SyncEngineContext {
    /** The account the engine starts with. */
    public SyncAccount account = new SyncAccount();
    private final SyncStatus status = new SyncStatus();
    public final SyncContext settings = new SyncContext(this, status);
    public final Vector listeners = new Vector();
    public final Object stateLock = new Object();
    public volatile boolean running;
    public SyncState currentState;
    /** The state the thread starts in. */
    public SyncState collectionState;
    public ContactList contactList;
    public EventList eventList;
    public EmailSyncCollection dataCollection;
    public ContactsSyncStore contactsSync;
    public CalendarSync calendarSync;
    public OutboxState transport;
    public final ContactAddressLookup addressLookup = new ContactAddressLookup();
    private SynchronizingState synchronizingState;
    private ErrorState errorState;
    private PimChangeChecker pimChangeState;
    private PausedState pausedState;

    /** Builds the collections and states for the account and starts the state thread. */
    public void start() {
        settings.account = account;
        dataCollection = new EmailSyncCollection(this);
        contactsSync = new ContactsSyncStore(this, contactList);
        contactsSync.addressLookup = addressLookup;
        calendarSync = new CalendarSync(this, eventList);
        transport = new OutboxState(this);
        errorState = new ErrorState(this);
        pimChangeState = new PimChangeChecker(this);
        pausedState = new PausedState(this);
        synchronizingState = new SynchronizingState(this);
        synchronizingState.applyAccount(account);
        collectionState = synchronizingState;
        running = true;
        new StateThread(this, "AirSyncService").start();
    }

    /**
     * Stops the states and the thread; the tracker hears 0 when stopping starts and 8 when done.
     * An engine never started has no states to stop.
     */
    public void stop(ProgressTracker tracker) {
        tracker.setState(0);
        running = false;
        if (synchronizingState != null) {
            synchronizingState.stop();
            pimChangeState.cancel();
            errorState.cancel();
            pausedState.resume();
            transport.close();
        }
        tracker.setState(8);
    }

    /** Syncs the given collections (Collection) after the delay in seconds. */
    public void syncFolders(Vector collections, int delay) {
        synchronizingState.scheduleCollections(collections, delay);
    }

    /** Forgets what is known of the server, so the next sync asks it again. */
    public void resetState() {
        settings.resetServerInfo();
        synchronizingState.wakeUp();
    }

    /** A copy of the status, so a holder can tell it from later changes. */
    public SyncStatus getStatus() {
        SyncStatus copy = new SyncStatus();
        copy.setState(status.getState(), status.getStateMessage(), status.getStateException());
        copy.setProgress(status.getProgress(), status.getProgressMax(), status.getProgressMessage());
        copy.setLastSyncTime(status.getLastSyncTime().getTime());
        copy.setConnectionMessage(status.getConnectionMessage());
        return copy;
    }

    public SyncContext getSyncContext() {
        return settings;
    }

    public SynchronizingState getSynchronizingState() {
        return synchronizingState;
    }

    public ErrorState getErrorState() {
        return errorState;
    }

    public OutboxState getOutboxState() {
        return transport;
    }

    public PimChangeChecker getPimChangeState() {
        return pimChangeState;
    }

    public PausedState getPausedState() {
        return pausedState;
    }

    public EmailSyncCollection getEmailSync() {
        return dataCollection;
    }

    public ContactsSyncStore getContactSync() {
        return contactsSync;
    }

    public CalendarSync getCalendarSync() {
        return calendarSync;
    }

    public void setStatus(String message) {
        status.setState(currentState == null ? 0 : currentState.getType(), message, null);
        statusChanged();
    }

    public void setProgressActive(boolean active) {
        status.setProgress(active ? 0 : -1, 100, "");
    }

    public void recordFailure(Exception failure) {
        pausedState.failure = failure;
        pausedState.statusMessage = failure.getMessage() != null ? failure.getMessage() : failure.toString();
    }

    public void showMessage(String message) {
        status.setState(errorState.getType(), message, null);
        statusChanged();
    }

    public void showException(Exception e) {
        status.setState(errorState.getType(), e.getMessage() != null ? e.getMessage() : e.toString(), e);
        statusChanged();
    }

    /** Tells the listeners of a status set within a state. */
    private void statusChanged() {
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                ((StatusListener) listeners.elementAt(i)).onSyncIdle();
            }
        }
    }
}

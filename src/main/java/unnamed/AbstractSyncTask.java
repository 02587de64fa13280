/*
 * Base for a collection sync task. Subclasses supply the start, process and finish steps and the
 * batch size, while this class builds the sync request from the collection metadata, asks the
 * server for an item estimate and reports progress. A small state machine guarded by stateLock
 * links resume() and isDone(): each isDone() call first runs advanceState(), which may persist
 * client changes or call onResume() before the done flag is read.
 */
package unnamed;

import com.melreno.airsync.SyncingCollectionMetaData;

import java.util.Vector;

public abstract class AbstractSyncTask implements SyncItemHandler {

    SyncingCollectionMetaData collectionMetaData;

    SyncContext channel;

    SyncCollection listener;

    boolean done = false;

    private int progressCount = 0;
    
    /**
     * Holds the last server estimate; getCurrentPosition() adds itemOffset to it.
     */
    int itemCount  = 0; // items from server
    
    int itemOffset = 0;

    SyncAccount store;

    private Object stateLock = new Object();

    /**
     * Transitions: advanceState() moves 1 to 2 (persisting) and 3 to 0 (calling onResume), and
     * resume() moves 2 to 3 and 1 to 0.
     */
    private int state;
    
    protected Vector pendingItems;
    
    SyncState2 fetchRequest;
    
    protected TwoWayKeyMap context;
    
    public AbstractSyncTask(SyncingCollectionMetaData collectionMetaData, TwoWayKeyMap context, SyncContext channel, SyncCollection listener, SyncAccount store, int state) {
        super();
        this.collectionMetaData = collectionMetaData;
        this.listener = listener;
        this.channel = channel;
        this.store = store;
        this.state = state;
        this.context = context;

    }

    public abstract void execute();

    public abstract int getTotalCount();

    public void startRequest() throws SyncException {
        SyncRequest request = new SyncRequest(collectionMetaData.getName(), collectionMetaData.getSyncKey(), collectionMetaData.getCollectionId(), true, pendingItems, collectionMetaData.getFilterType(), collectionMetaData.getBodyType());
        request.setItemHandler(this);
        // The sync handle is kept in fetchRequest, and this task receives items as the request's
        // item handler.
        fetchRequest = channel.sync(request, collectionMetaData);
    }

    public abstract void start() throws SyncException;

    public abstract void processResults() throws SyncException;

    public abstract void finish() throws SyncException;

    /**
     * Items of vector1 are inserted at index 0 from last to first, so their order is kept:
     * prepending [a,b] to [c] inserts b, then a, giving [a,b,c]; a null vector is replaced by a
     * new one.
     */
    public static Vector prependItems(Vector vector, Vector vector1) {
        if (vector == null) {
            vector = new Vector();
        }
        if (vector1 != null) {
            for (int i = vector1.size() - 1; i >= 0; i--) {
                vector.insertElementAt(vector1.elementAt(i), 0);
            }

        }
        return vector;
    }

    public abstract int getBatchSize();

    public int queryItemCount() throws SyncException {
        new Trace();
        int i;
        GetItemEstimateCommand estimateCommand = new GetItemEstimateCommand(
                collectionMetaData.getName(), collectionMetaData.getCollectionId(),
                collectionMetaData.getSyncKey(), collectionMetaData.getFilterType());
        channel.send(estimateCommand);
        // Only status 1 caches and returns the count; statuses 2 to 4 map to specific exceptions,
        // and any other status produces a message with the status and the collection type name.
        switch (i = estimateCommand.getStatus()) {
        case 1:
            itemCount = ((Integer) estimateCommand.getResult()).intValue();
            return itemCount;
        case 2:
        {
            throw new InvalidCollectionException(collectionMetaData);
        }
        case 3:
        {
            throw new InvalidSyncKeyException(collectionMetaData);
        }
        case 4:
        {
            throw new CollectionTypeException(collectionMetaData);
        }
        default: {
            String[] args = {String.valueOf(i), StringUtil3.getCollectionTypeName(collectionMetaData) };
            throw new SyncException(Translations.getWithArgs(7, args), false);

        }
        }
    }

    public final boolean isDone() {
        // While advanceState() reports pending work, isDone() returns false even if done is
        // already set.
        if (advanceState()) {
            return false;
        }
        return done;
    }

    private boolean advanceState() {

        int startTask = 0;
        int resumeTask = 0;
        // The state is read and changed under the lock, but persisting and onResume() run after it
        // is released.
        synchronized (stateLock) {
            if (state == 2) {
                return true;
            }
            if (state == 1) {
                startTask = 1;
                state = 2;
            }
            else
            if (state == 3) {
                resumeTask = 1;
                state = 0;
            }
        }
        if (startTask != 0) {
            try {
                PersistSyncContext persistContext = PersistSyncContext.getInstance();
                persistContext.setClientChanges(collectItems());
                persistContext.save();
                
            } finally {
                // Reset runs in finally, so the shared instance is cleared even if collecting or
                // saving throws.
                PersistSyncContext.reset();
            }
            return true;
        }
        if (resumeTask != 0) {
            onResume();
        }
        return false;
    }

    public abstract void onResume();

    protected abstract Vector collectItems();

    public final void resume() {
        synchronized (stateLock) {
            // From 2 this asks the next isDone() call to run onResume(); from 1 it skips the
            // persist step entirely.
            if (state == 2) {
                state = 3;
            }
            else
            if (state == 1) {
                state = 0;
            }
        }
    }

    protected final void reportProgress() {
        progressCount++;
        int currentPosition = getCurrentPosition();
        String[] args = {String.valueOf(progressCount), String.valueOf(currentPosition)};
        channel.setStatus(Translations.getWithArgs(9, args), currentPosition, progressCount);
    }

    protected final int getCurrentPosition() {
        return itemCount + itemOffset;
    }
    /**
     * Removes up to i items from the head of vector and returns them in order: [a,b,c] with i = 2
     * returns [a,b] and leaves [c]; a null or empty vector gives an empty result.
     */
    protected static Vector takeFirst(Vector vector, int i) {
    	if (vector == null || vector.size() == 0) {
    		return new Vector(0);
    	}
        int j = Math.min(vector.size(), i);
        Vector vector1 = new Vector(j);
        for (int k = 0; k < j; k++) {
            vector1.addElement(vector.elementAt(0));
            vector.removeElementAt(0);
        }

        return vector1;
    }
}

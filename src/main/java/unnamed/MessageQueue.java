package unnamed;

import java.security.SecureRandom;
import java.util.Random;
import java.util.Vector;

// A message queue that hands session, event, etc. management requests
// to a worker thread which processes them one after another.
// 

final class MessageQueue extends SessionCache {

	private Vector vMessages;
	private static MessageQueue instance = null;
	private boolean paused;

	// Monitors used to wake the worker and to wait for its acknowledgements
	Object sendLock;
    Object closeLock;
    Object infoLock;
    Object logoutLock;
	boolean infoReceived;
    boolean closeAcked;
    boolean logoutAcked;
    
	/**
	 * Starting the worker here means every instance owns exactly one consumer thread for its
	 * queue.
	 */
	private MessageQueue() {
		vMessages = new Vector();
		paused = false;
        sendLock = new Object();
        closeLock = new Object();
        infoLock = new Object();
        logoutLock = new Object();
        infoReceived = false;
        closeAcked = false;
        logoutAcked = false;
		QueueWorker queueWorker = new QueueWorker(this);
		queueWorker.start();
	}
	
    /**
     * Not synchronized, so two threads calling this first at the same time could each build an
     * instance and start a second worker.
     */
    static MessageQueue getInstance() {
    	
        if (instance == null) {
            instance = new MessageQueue();
        }
        return instance;
    }

    
    // Queues a request to free store space
    final void freeStoreSpace() {
    	
    	// Tag 31 is handled by the worker as doFreeStoreSpace; the value is unused and may be
    	// null.
    	vMessages.addElement(new TaggedValue(31,null));
    	// Notify QueueWorker that there is a new element		
		synchronized(sendLock) {
			sendLock.notify();
		}	
    }
    
    // Save a new session
    final synchronized int saveSession(SessionRecord sessionRecord) {

    	// The record is stamped and keyed before it is queued, so the caller sees both fields set
    	// even though the save happens later.
    	long timestamp = System.currentTimeMillis();
    	sessionRecord.timestamp = timestamp;
    	// Unique session key
    	System.currentTimeMillis();
    	Random random = new SecureRandom();
    	String uniqueString = Long.toString(System.currentTimeMillis()) + Long.toString(random.nextLong()) + Integer.toString(random.nextInt()) +  Long.toString(random.nextLong()) +  Long.toString(random.nextLong()) +  Long.toString(random.nextLong()) +  Long.toString(random.nextLong()) +  Long.toString(random.nextLong());
    	// The key is the hash of the current time joined with several SecureRandom numbers, so two
    	// sessions saved in the same millisecond still get distinct keys.
    	String hashedUniqueString = StringUtil.base64Sha1(uniqueString);
    	sessionRecord.label = hashedUniqueString;

    	
		// Enqueue the new session as a message
    	vMessages.addElement(new TaggedValue(1,sessionRecord));
		// Notify QueueWorker that there is a new element		
		synchronized(sendLock) {
			sendLock.notify();
		}
		
		// Always returns 0; a failure in the queued save is only logged by the worker and never
		// reaches the caller.
		return 0;
    }
    
    
    /**
     * Blocks until the worker has processed tag 2, so the ongoing session is cleared when this
     * returns; an interrupt ends the wait early without that guarantee.
     */
    final void clearOngoingSession() {
    	
    	// Reset before enqueueing so an acknowledgement from an earlier request cannot satisfy
    	// this wait.
    	closeAcked = false;
    	vMessages.addElement(new TaggedValue(2,null));
		// Notify QueueWorker that there is a new element		
		synchronized(sendLock) {
			sendLock.notify();
		}
		// The flag check under closeLock covers the case where the worker finished before this
		// thread started waiting; the worker sets it under the same lock.
		synchronized(closeLock) {
			if (!closeAcked) {
				try {
					closeLock.wait();
				} catch (InterruptedException ie) {
					
				}
			}
		}    	
    }
    
    // Save a new event to an ongoing session
    final synchronized int saveEvent(Event4 event, String currentSessionKey) {
	
		// Enqueue the new event as a message
    	vMessages.addElement(new TaggedValue(11,new PendingEvent(event,currentSessionKey)));
    	// Notify QueueWorker that there is a new element		
		synchronized(sendLock) {
			sendLock.notify();
		}
		
		return 0;
    }
    
    /**
     * Tag 12 does no work in the worker, but because the queue is FIFO its acknowledgement means
     * every earlier request has been processed, so the count reflects all queued events.
     */
    final int logout() {
    	
    	logoutAcked = false;
    	vMessages.addElement(new TaggedValue(12,null));
    	// Notify QueueWorker that there is a new element		
		synchronized(sendLock) {
			sendLock.notify();
		}
		
		synchronized(logoutLock) {
			if (!logoutAcked) {
				try {
					logoutLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		// Check if there are any events left that have not been sent yet
		return SessionCache.countEvents();
    	
    }
    
    
    /**
     * Tag 3 is a barrier like logout: once it is acknowledged, all earlier saves are in the store
     * before loadSessions reads it.
     */
    final Vector fetchInfo() {
   	
    	infoReceived = false;
    	// Enqueue the request as a message
    	vMessages.addElement(new TaggedValue(3,null));
    	// Notify QueueWorker that there is a new element		
		synchronized(sendLock) {
			sendLock.notify();
		}
		synchronized(infoLock) {
			if (!infoReceived) {
				try {
					infoLock.wait();
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
			}
		}

		return super.loadSessions();
    }

	
    // Queues a request to discard the current session
    final synchronized void clearCurrentSession() {

    	vMessages.addElement(new TaggedValue(21,null));
		// Notify QueueWorker that there is a new element		
		synchronized(sendLock) {
			sendLock.notify();
		}     
    }
    
    /**
     * Removes from the head, keeping requests in arrival order; null signals an empty queue to the
     * worker. Only the worker removes, so the vector's own locking is enough; the queue is not
     * locked, as the worker calls this holding sendLock, which the synchronized senders take.
     */
    final TaggedValue nextMessage() {

    	final TaggedValue retMessage;
    	if (vMessages.size() > 0) {
    		retMessage = (TaggedValue) vMessages.elementAt(0);
			vMessages.removeElementAt(0);
    		return retMessage;
    	}
    	return null;
    }

    // Direct calls into SessionCache, used by the QueueWorker

    int doSaveSession(SessionRecord sessionRecord) throws SessionException {
    	// The do* methods bypass the queue and are meant to run only on the worker thread.
    	return super.saveSession(sessionRecord);
    }

    void doClearOngoingSession() throws SessionException {
    	super.clearOngoingSession();
    }

    int doSaveEvent(Event4 event, String sessionKey) throws SessionException, ProtocolException {
    	return super.saveEvent(event, sessionKey);
    }

    void doClearCurrentSession() throws SessionException {
    	super.clearCurrentSession();
    }

    void doFreeStoreSpace() throws SessionException {
    	super.freeStoreSpace();
    }

}

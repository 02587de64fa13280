package unnamed;

final class QueueWorker
        extends Thread {

    private final MessageQueue queue;

    QueueWorker(MessageQueue q) {
        queue = q;
    }

    public final void run() {
        TaggedValue m = null;

        // Drains every pending message before sleeping on sendLock.
        while (true) {
        	
            for (m = (m != null ? m : queue.nextMessage()); m != null; m = queue.nextMessage()) {
                switch (((TaggedValue) m).tag) {
                    // A new session will be saved
                	case 1:
                        try {
                            queue.doSaveSession((SessionRecord) m.value);
                        } catch (SessionException ex) {
                            Logger2.logError(ex.getMessage(), ex);
                        }
                        break;
                    // A new event will be saved
                    case 11:
                        try {
                        	PendingEvent pendingEvent = (PendingEvent) m.value;
                            queue.doSaveEvent(pendingEvent.event, pendingEvent.sessionKey);
                            // Check if the number of event stored in the event store is higher than allowed
                            final MessageQueue msgQ = MessageQueue.getInstance();
                            // The cleanup request is added at the tail of the queue, so it runs
                            // after any messages that are already waiting.
                            if (msgQ.countEvents() > Settings.getMaxCacheSize()) {
                            	// Send message in order to make a clean up
                            	queue.freeStoreSpace();
                            }
                            
                        } catch (SessionException ex) {
                            Logger2.logError(ex.getMessage(), ex);
                        } catch (ProtocolException ex) {
                        	Logger2.logError(ex.getMessage(), ex);
                        }
                        break;
                    // The ongoing session will be cleared
                    case 2:
                        try {

                            queue.doClearOngoingSession();
                        } catch (SessionException ex) {
                        	Logger2.logError(ex.getMessage(), ex);
                        }
                        // Set inside the lock and after the clear attempt, so the waiter is
                        // released even when the clear threw.
                        synchronized(queue.closeLock) {
                        	queue.closeAcked = true;
                        	queue.closeLock.notifyAll();
                        }
                        break;
                    // Logout acknowledgement
                    case 12:
                    	// Reaching this tag means all earlier messages have been handled, because
                    	// the queue is processed in order.
                    	synchronized(queue.logoutLock) {
                    		queue.logoutAcked = true;
                    		queue.logoutLock.notifyAll();
                    	}
                    	break;
                    // The current session will be discarded
                    case 21:
                    	 try {
                     		queue.doClearCurrentSession();
                     	} catch (SessionException e) {

                     		Logger2.logError(e.getMessage(), e);
                     	}
                    	break;
                    // Store space will be freed
                    case 31:
                   	 try {
                    		queue.doFreeStoreSpace();
                    	} catch (SessionException e) {

                    		Logger2.logError(e.getMessage(), e);
                    	}
                   	break;
                   	// Custom Parameter should be saved
                    case 41:

                    	try {
	                        // No enqueueing method in MessageQueue produces tags 41 or 51.
	                        NamedEntry entry = (NamedEntry) m.value;
	                        queue.saveCustomParameter((Parameter) entry.value, entry.name);
                    	} catch (SessionException ex) {
                    		Logger2.logError(ex.getMessage(), ex);
                    	}
                        break;
                    // Info fetch acknowledgement
                    case 3:
                    	synchronized(queue.infoLock) {
                    		queue.infoReceived = true;
                    		queue.infoLock.notifyAll();
                    	}
                    	break;
                   	// SessionCache should be initialized
                    case 51:
                    	try {
	                        SessionCache.initializeStores();
                    	} catch (SessionException ex) {
                    		Logger2.logError(ex.getMessage(), ex);
                    	}
                        break;
                }

            }

            // The queue is checked again while holding sendLock before waiting, so a message
            // enqueued after the drain is picked up instead of waiting for the next notify.
            synchronized (queue.sendLock) {
                try {

                    if ((m = queue.nextMessage()) == null) {
                        queue.sendLock.wait();
                    }
                } catch (InterruptedException ie) {

                }
            }
        }
    }
}

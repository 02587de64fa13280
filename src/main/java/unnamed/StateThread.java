/*
 * Runs the AirSyncService state loop, starting at collectionState. Each pass holds stateLock and
 * the listeners lock while notifying every status listener through onSyncStarted, then moves to
 * nextState. The loop stops when running goes false or nextState returns null. The finally block
 * clears currentState and running however run ends, including when an exception is thrown.
 */
package unnamed;

import java.util.Enumeration;

final class StateThread extends Thread
{
	private final AirSyncService session;

	StateThread(AirSyncService service, String name)
	{
		super(name);
		this.session = service;
	}

	public final void run()
	{
		try
		{
			session.currentState = session.collectionState;
			while (session.running)
			{
				synchronized (session.stateLock)
				{
					int type = session.currentState.getType();
					
					Attributes args = new Attributes();
					args.putInt("newState", type);
					
					synchronized (session.listeners)
					{
						Enumeration elems = session.listeners.elements();
						while (elems.hasMoreElements())
						{
							StatusListener listener = (StatusListener)elems.nextElement();
							listener.onSyncStarted();
						}
					}						
				}					
				
				session.currentState = session.currentState.nextState();
				if (session.currentState == null) {
					break;
				}
			}
		}
		finally
		{
			session.currentState = null;
			session.running = false;
		}
	}
}

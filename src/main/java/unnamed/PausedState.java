/*
 * Blocks the caller's thread in nextState until resume is called. It then hands control to the
 * synchronizing state if that state reports itself resumable, otherwise to the PIM change state,
 * resuming them first. Any throwable sends control to the error state instead, carrying the
 * problem's text.
 */
package unnamed;

import java.util.Vector;

/**
 * Waits until the state is resumed, then continues with the
 * running state if it can be resumed, else with the fallback state.
 */
public final class PausedState
extends    SyncState {

	/**
	 * resume() notifies this monitor to release the thread blocked in nextState.
	 */
	private Object     lock            = new Object ();
	private boolean    resumed         = false;
	String             statusMessage   = "";
	Exception          failure         = null;
	boolean            paused          = false;

	public PausedState (SyncEngineContext context) {
		super ( context );
	}

	public final SyncState nextState () {

		new Trace ();
		game.setProgressActive ( true );

		try {

			Log.debug ( "PausedState : Running" );

			game.setStatus(Translations.getString(561)+" "+statusMessage);
			try {
				synchronized(lock) {
					// The loop also covers a resume that arrived before the wait. Clearing the
					// flag afterwards makes the next pause block again. An interrupt ends the wait
					// as if resumed.
					while (!resumed) {
						lock.wait();
					}
					resumed = false;
				}
			} catch(InterruptedException ie) {}


			if (game.getSynchronizingState().isResumable()) {
				game.getSynchronizingState().resume();
				game.getPimChangeState().resume();
				game.setProgressActive(false);
				return game.getSynchronizingState();
			} else {
				game.getPimChangeState().resume();
				game.setProgressActive(false);
				return game.getPimChangeState();
			}

		} catch ( Throwable problem ) {

			problem.printStackTrace ();
			Log.errorWithCause ( "Unexpected exception running ErrorState.", problem );
			game.getErrorState ().setMessage ( problem.toString () );
			return game.getErrorState ();

		}

	}

	public final void resume(){
		Log.debug("PausedState is resuming");
		super.resume();
		synchronized(lock) {
			resumed = true;
			lock.notify();
		}
	}

	public final void discardItems (Vector list, int threshold) { }

	public final int getType () {
		return 9;
	}

}

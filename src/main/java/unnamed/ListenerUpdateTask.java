/*
 * Holds a listener, a state and a message so an update can be delivered later through the host's
 * callSerially.
 */
package unnamed;

final class ListenerUpdateTask implements Runnable
{
  private final OperationListener listener;
  private final int state;
  private final String message;

  ListenerUpdateTask(AsyncOperation cso, OperationListener l, int i, String s) {
    this.listener = l;
    this.state = i;
    this.message =  s;
  }

  /**
   * Errors are logged here so they do not propagate into whatever thread runs this task.
   */
  public final void run() {
    try {
      this.listener.onUpdate(this.state, this.message);
    } catch (Throwable t) {
      Log.errorWithCause("AsynchronousOperationListener::update", t);
    }
  }
}

package unnamed;

/**
 * Carries the completion of an operation to a listener on the event thread.
 */
final class CompletionNotifier implements Runnable
{
  private final OperationListener listener;

  CompletionNotifier(AsyncOperation cso, OperationListener l) {
    this.listener = l;
  }

  public final void run() {
    // Catches every Throwable so a failing listener is only logged and does not end the thread
    // running it.
    try {
      this.listener.onCompleted();
    } catch (Throwable t) {
      Log.errorWithCause("AsynchronousOperationListener::completed", t);
    }
  }
}

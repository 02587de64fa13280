/*
 * Runs the owner's fetchChanges on a named thread and logs SyncException and DecodeException as
 * warnings; other exceptions end the thread.
 */
package unnamed;

final class PimChangeCheckThread extends Thread
{
  private final CalendarSync owner;

  PimChangeCheckThread(CalendarSync thisp, String s) {
    super(s);
    this.owner = thisp;
  }

  public final void run() {
    try {
      this.owner.fetchChanges();
    }
    catch (SyncException ex) {
      Log.warnWithCause("Resume checkForPIMChanges", ex);
    }
    catch (DecodeException ex2) {
      Log.warnWithCause("Resume checkForPIMChanges cancelled.", ex2);
    }
  }
}

/*
 * Runs one ListenedTask and reports its result to the task's listener.
 */
package unnamed;

final class ListenedTaskThread extends Thread
{
  private final ListenedTask task;

  ListenedTaskThread(ListenedTask task)
  {
    this.task = task;
  }

  public final void run()
  {
    try
    {
      task.run();
      // Any Throwable, including one from onSuccess itself, goes to onFailure.
      task.listener.onSuccess();
    }
    catch(Throwable t)
    {
      task.listener.onFailure(t);
    }
  }
}

/*
 * Unit of work that ListenedTaskThread runs and whose outcome it reports to a listener that must
 * be supplied.
 */
package unnamed;

import java.io.IOException;

abstract class ListenedTask
{
  /**
   * Set by runWithTimeout to the thread running this task.
   */
  Thread thread;
  final OperationCompletionListener listener;

  public ListenedTask(OperationCompletionListener listener)
  {
    if (listener == null)
      throw new IllegalArgumentException("listener is required");

    this.listener = listener;
  }

  protected abstract void run() throws IOException, SyncCollectionException, ServiceException2;
}

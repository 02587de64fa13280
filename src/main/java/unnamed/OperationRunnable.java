/*
 * Adapts AsyncOperation.run to ListenedTask so runWithTimeout can run the operation's body on a
 * ListenedTaskThread.
 */
package unnamed;

import java.io.IOException;

final class OperationRunnable extends ListenedTask
{
  private final AsyncOperation operation;

  OperationRunnable(AsyncOperation thisp, OperationCompletionListener l) {
    super(l);
    this.operation = thisp;
  }

  public final void run() throws IOException, SyncCollectionException, ServiceException2 {
    this.operation.run();
  }
}

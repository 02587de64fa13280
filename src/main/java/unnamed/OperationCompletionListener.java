/*
 * Passes the worker's result to the thread waiting in runWithTimeout through the operation's
 * finished, error and waitLock.
 */
package unnamed;

class OperationCompletionListener
{
  final AsyncOperation operation;

  public void onSuccess() {
    synchronized (this.operation.waitLock) {
      this.operation.finished = true;
      this.operation.waitLock.notify();
    }
  }

  public void onFailure(Throwable t) {
    synchronized (this.operation.waitLock) {
      // error is stored before finished under the same lock, so the woken thread sees both
      // together.
      this.operation.error = new WrappedException2(t);
      this.operation.finished = true;
      this.operation.waitLock.notify();
    }
  }

  OperationCompletionListener(AsyncOperation thisp) {
    this.operation = thisp;
  }
}

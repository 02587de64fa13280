/*
 * Body of a queue's worker thread: it takes the next task, records it as current, runs it with its
 * context and logs the run time when tracing is on.
 */
package unnamed;

import java.util.Date;

final class TaskQueueWorker
  implements Runnable
{
  private final BackgroundTaskQueue owner;

  private TaskQueueWorker(BackgroundTaskQueue outer) {
    owner = outer;
  }

  public final void run() {
    do
      try {
        // takeNext returns null only after shutdown, in which case nothing runs and the loop
        // condition ends the thread.
        BackgroundTaskQueue.setCurrent(this.owner, BackgroundTaskQueue.takeNextTask(this.owner));
        if (BackgroundTaskQueue.getCurrent(this.owner) != null) {
          Date start = new Date();
          BackgroundTaskQueue.getCurrent(this.owner).task.run(BackgroundTaskQueue.getCurrent(this.owner).context);
          if (Log.isTraceEnabled()) {
            Date stop = new Date();
            Log.trace(new StringBuffer().append("task: ").append(BackgroundTaskQueue.getCurrent(this.owner).name).append(", duration: ").append(stop.getTime() - start.getTime()).toString());
          }
        }
      }
      catch (Throwable t)
      {
        // Catching every Throwable keeps this single worker alive after a failing task;
        // System.gc() is requested before logging.
        System.gc();
        t.printStackTrace();
        Log.errorWithCause("Unexpected exception in worker thread", t);
      }
    while (!BackgroundTaskQueue.isStopped(this.owner));
  }

  TaskQueueWorker(BackgroundTaskQueue queue, byte unused)
  {
    this(queue);
  }
}

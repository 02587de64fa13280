/*
 * Queues named tasks for one low-priority worker thread per queue instance. Enqueue methods wrap
 * each task in a PoolTask, append it under lock and notifyAll; the TaskQueueWorker started in the
 * constructor calls takeNext through the static accessors and runs what it returns. The shared
 * instance is created at class load, which starts its worker. shutdown sets stopped and wakes the
 * worker so its loop can end.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class BackgroundTaskQueue
{
  private Object lock = new Object(); /* synchronization target */

  private Vector queue = new Vector();

  /**
   * Task most recently handed to the worker; written by TaskQueueWorker through setCurrent and
   * null after takeNext returns null.
   */
  private PoolTask current = null;

  private boolean stopped = false;

  private static BackgroundTaskQueue instance = new BackgroundTaskQueue();

  public static BackgroundTaskQueue getInstance()
  {
    return instance;
  }

  public BackgroundTaskQueue() {
    Thread t = new Thread(new TaskQueueWorker(this, (byte) 0));
    t.setPriority(Thread.MIN_PRIORITY);
    t.start();
  }

  public final long enqueue(String name, Task task) {
    return enqueueInternal(name, task, null, 1, 0, 0);
  }

  public final long enqueueWithListener(String name, Task task, Attributes context) {
    return enqueueInternal(name, task, context, 1, 0, 0);
  }

  public final long enqueueDelayed(String name, Task task, Attributes context, long dueTime, int windowLength)
  {
    return enqueueInternal(name, task, context, 1, dueTime, windowLength);
  }

  private long enqueueInternal(String name, Task task, Attributes context, int priority, long dueTime, int windowLength)
  {
    PoolTask ptask = new PoolTask(name, task, context, 1, dueTime, windowLength);
    synchronized (lock) {
      queue.addElement(ptask);
      lock.notifyAll();
    }
    // The serial of the new PoolTask is returned to the caller.
    return ptask.serial;
  }

  public final long enqueueWithPolicy(String name, Task task, Attributes context, Deadline policy) {
    PoolTask ptask = new PoolTask(name, task, context, policy);
    synchronized (lock) {
      queue.addElement(ptask);
      lock.notifyAll();
    }
    return ptask.serial;
  }

  public final void shutdown() {
    synchronized (lock) {
      stopped = true;
      lock.notifyAll();
    }
  }

  /**
   * Scans the queue under lock. The first priority-2 task is taken at once. Otherwise the
   * priority-1-or-other task with the earliest dueTime is taken if it is due or within its window.
   * Otherwise the first priority-0 task with no handle or an expired one is taken. If nothing is
   * ready it waits for the computed delay, or until notified when none, and rescans; it returns
   * null only when stopped is seen after a wait.
   */
  private PoolTask takeNext()
  {
    Enumeration it;
    do {
      synchronized (lock) {
        int urgent = -1;
        PoolTask task = null;
        int src = -1;
        int idle = -1;
        long poke = -1;

        if (!queue.isEmpty()) {
          int i = -1;
          for (it = queue.elements(); it.hasMoreElements(); ) {
            i++;
            PoolTask t = (PoolTask) it.nextElement();
            if (t.priority == 2) {
              urgent = i;
              break;
            }
            if (t.priority == 0) {
              if (idle == -1) {
                if (t.handle == null) {
                  idle = i;
                }
                else {
                  // While no ready idle task is found, live handles shrink poke to the smallest
                  // remaining time, so the wait ends when the nearest one may expire.
                  long ttl = t.handle.getRemainingTime(t.createdTime);
                  if (ttl <= 0)
                  {
                    idle = i;
                  } else {
                    if (poke <= 0) {
                      poke = ttl;
                    }
                    else {
                      poke = Math.min(ttl, poke);
                    }
                  }
                }
              }
            }
            else {
              // The strict comparison keeps the earlier queue entry when due times tie.
              if ((task == null) || (t.dueTime < task.dueTime)) {
                task = t;
                src = i;
              }
            }
          }
          if (urgent >= 0) {
            task = (PoolTask)queue.elementAt(urgent);
            queue.removeElementAt(urgent);
            return task;
          }
          if (task != null) {
            // A due time of zero or less means the task is due now, so it runs at once.
            if (task.dueTime > 0) {
              // Example: due 3000 ms from now with windowLength 5000 gives poke 3000 < 5000, so it
              // runs early; with windowLength 1000 it stays queued and poke 3000 becomes the wait,
              // replacing any idle-derived delay.
              poke = Math.max(0, task.dueTime - System.currentTimeMillis());
            } else {
              poke = 0;
            }

            if ((poke == 0) || (poke < task.windowLength)) {
              queue.removeElementAt(src);
              return task;
            }
          }

          if (idle >= 0) {
            task = (PoolTask)queue.elementAt(idle);
            queue.removeElementAt(idle);
            return task;
          }
        }
        try {
          // poke stays -1 when nothing timed is pending, so the wait lasts until enqueue or
          // shutdown calls notifyAll.
          if (poke < 0)
            lock.wait();
          else
            lock.wait(poke);
        } catch (InterruptedException e) {
        }
      }
    }while(!stopped);
    return null;
  }

  /**
   * These static accessors let TaskQueueWorker read and set this queue's private state.
   */
  static PoolTask setCurrent(BackgroundTaskQueue target, PoolTask task) {
    return target.current = task;
  }

  static PoolTask takeNextTask(BackgroundTaskQueue target) {
    return target.takeNext();
  }

  static PoolTask getCurrent(BackgroundTaskQueue target) {
    return target.current;
  }

  static boolean isStopped(BackgroundTaskQueue target) {
    return target.stopped;
  }
}

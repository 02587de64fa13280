package unnamed;

public final class PoolTask
{

  /**
   * Serials start at 1 and rise by one per task; -1 in a task marks one whose serial was never
   * assigned.
   */
  private static long nextSerial = 1;
  private static Object serialLock = new Object();
  public String name;
  public long serial = -1L;
  public int priority = 1;
  public long createdTime;
  public Deadline handle;
  public long dueTime;
  public int windowLength;
  public Task task;
  public Attributes context;

  /**
   * Create a new pool task.
   *
   * @param name the task name
   * @param task the task
   * @param context any context that should be made available when running
   * the given task
   * @param priority the task priority, one of 0, 1 or 2
   * @param dueTime the millisecond at which the task must be run, or a
   * negative delay relative to now - must be zero unless the priority is 1
   * @param windowLength the window length - must not be negative
   * @throws IllegalArgumentException if either the priority, dueTime, or
   * windowLength are not a valid value
   * @throws NullPointerException if task is null
   */
  public PoolTask(String name, Task task, Attributes context, int priority, long dueTime, int windowLength)
  {
    this.name = name;
    if (task == null)
    {
      throw new NullPointerException("task may not be null in ThreadPoolTask::ctor");
    }
    if (priority != 0 && priority != 1 && priority != 2)
    {
      throw new IllegalArgumentException("Illegal priority value " + priority + " in ThreadPoolTask::ctor");
    }
    // A due time is accepted only for priority 1; the other priorities must pass zero.
    if (dueTime != 0 && priority != 1)
    {
      throw new IllegalArgumentException("Illegal dueTime value " + dueTime + " for priority " + priority + " in ThreadPoolTask::ctor");
    }
    if (windowLength < 0)
    {
      throw new IllegalArgumentException("Illegal windowLength value " + windowLength + " in ThreadPoolTask::ctor");
    }
    this.task = task;
    this.context = context;
    this.priority = priority;
    this.serial = nextSerial();
    this.createdTime = System.currentTimeMillis();
    // Zero or positive is an absolute millisecond; for example -5000 gives a due time 5000 ms
    // after now.
    if (dueTime >= 0)
    {
      this.dueTime = dueTime;
    }
    else
    {
      // a negative value is a delay relative to the current time
      this.dueTime = (-1L * dueTime) + System.currentTimeMillis();
    }
    this.windowLength = windowLength;
  }

  /**
   * Create a new pool task with priority 0.
   *
   * @param name the task name
   * @param task the task to run
   * @param context context to pass to the task when running it
   * @param handle the deadline handle of the task
   * @throws NullPointerException if task is null
   */
  public PoolTask(String name, Task task, Attributes context, Deadline handle)
  {
    this.name = name;
    if (task == null)
    {
      throw new NullPointerException("task may not be null in ThreadPoolTask::ctor");
    }
    this.task = task;
    this.context = context;
    this.priority = 0;
    this.serial = nextSerial();
    this.createdTime = System.currentTimeMillis();
    this.handle = handle;
  }

  /**
   * Serials come from one shared counter under a lock, so tasks built on different threads never
   * share a serial.
   */
  private static long nextSerial()
  {
    synchronized (serialLock)
    {
      return nextSerial++;
    }
  }
}

/*
 * Callbacks for a task's start, end and error, each given the task's Attributes.
 */
package unnamed;

public interface TaskStateListener {
  public void onStart(Attributes obj);
  public void onEnd(Attributes obj);
  public void onError(Attributes obj, Throwable t);
}

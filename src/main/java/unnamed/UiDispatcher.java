/*
 * Lets UI code read colours by key, register item and form listeners, and queue a Runnable to run
 * serially.
 */
package unnamed;

public interface UiDispatcher {
  public abstract int getColor(int key);

  public abstract void addItemListener(Clock listener);

  public abstract void addFormListener(ContentListener listener);

  public abstract void callSerially(Runnable runnable);
}

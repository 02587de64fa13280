/*
 * Keeps a set of change listeners without duplicates and calls each one's onChange on request.
 */
package unnamed;

import java.util.Vector;

public class ObserverList
{
  private Vector observers = new Vector();

  public final void addObserver(ChangeListener obs)
  {
    if (obs == null)
    {
      throw new NullPointerException("cannot attach a null Observer");
    }
    // contains uses equals, so adding an equal observer again has no effect.
    if (!this.observers.contains(obs))
    {
      this.observers.addElement(obs);
    }
  }

  public final void removeObserver(ChangeListener obs)
  {
    if (obs == null)
    {
      throw new NullPointerException("cannot detach a null Observer");
    }
    this.observers.removeElement(obs);
  }

  /**
   * Calls onChange in insertion order on the calling thread; an exception from one observer stops
   * the rest.
   */
  public final void notifyObservers()
  {
    for (int i=0; i<this.observers.size(); ++i)
    {
      ((ChangeListener) this.observers.elementAt(i)).onChange();
    }
  }
}

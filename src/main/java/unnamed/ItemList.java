/*
 * Holds a Vector of KeyValue pairs and a CookieList; removeItem deletes only the first pair for
 * which StringUtil3.compareIgnoreCase returns 0.
 */
package unnamed;

import java.util.Vector;

public final class ItemList {
  public Vector items = new Vector();
  public CookieList store = new CookieList();

  public void removeItem(String key) {
     for(int i = 0; i < this.items.size(); ++i) {
        KeyValue pair;
        if(StringUtil3.compareIgnoreCase((pair = (KeyValue)this.items.elementAt(i)).key, key) == 0) {
           this.items.removeElementAt(i);
           return;
        }
     }

  }
}

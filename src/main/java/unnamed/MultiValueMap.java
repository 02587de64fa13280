package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Map from each key to a sorted set of distinct values, with keys kept in the key comparator's
 * order.
 */
public final class MultiValueMap
{
  @SuppressWarnings("rawtypes")
  private Hashtable valuesByKey;
  private RbTree keyList;
  private ObjectComparator groupType;

  /**
   * Create a new MultiValueMap instance.
   *
   * @param keyType the key type
   * @param groupType the group type
   */
  @SuppressWarnings("unchecked")
  public MultiValueMap(ObjectComparator keyType, ObjectComparator groupType)
  {
    valuesByKey = new Hashtable();
    this.keyList = new RbTree(keyType);
    this.groupType = groupType;
  }

  /**
   * Add a value.
   *
   * @param key the key
   * @param value the value
   */
  public final synchronized void add(Object key, Object value)
  {
    // A new value tree is made only when the key is new; a duplicate key skips the put and keeps
    // the existing values.
    try
    {
      keyList.insert(key);
      valuesByKey.put(key, new RbTree(groupType));
    }
    catch (DuplicateKeyException e) {}
    RbTree values = (RbTree)valuesByKey.get(key);
    try
    {
      // Adding a value that is already present is ignored.
      values.insert(value);
    }
    catch (DuplicateKeyException e)
    {
    }
  }

  /**
   * Remove a value.
   *
   * @param key the key
   * @param value the value
   */
  public final synchronized Object removeValue(Object key, Object value)
  {
    RbTree values;
    if ((values = (RbTree)valuesByKey.get(key)) != null)
    {
      Object removed = values.remove(value);
      // Removing the last value also removes the key, so keys() never lists a key with no values.
      if (values.size == 0)
      {
        valuesByKey.remove(key);
        keyList.remove(key);
      }
      return removed;
    }
    return null;
  }

  /**
   * Get values for a given key.
   *
   * @param key the key
   * @return the values
   */
  @SuppressWarnings("unchecked")
  public final synchronized Vector getValues(Object key)
  {
    RbTree values;
    if ((values = (RbTree)this.valuesByKey.get(key)) == null)
    {
      // An unknown key gives an empty vector, never null.
      return new Vector(0);
    }
    Vector result = new Vector();
    for (Enumeration e = values.elements(); e.hasMoreElements();) {
      result.addElement(e.nextElement());
    }
    return result;
  }

  /**
   * Get the keys.
   *
   * @return the keys
   */
  public final synchronized Enumeration keys()
  {
    // Keys are copied, so the enumeration is not affected by later changes to the map.
    Vector result = new Vector();
    for (int i = 0; i < this.keyList.size; i++) {
      result.addElement(this.keyList.getAt(i));
    }
    return result.elements();
  }

  /**
   * Get a value at the given location.
   *
   * @param key the key
   * @param value the value to get
   * @return the value at the records key and value, or null if no such
   * value exist
   */
  @SuppressWarnings("unchecked")
  public final synchronized Object getValue(Object key, Object value)
  {
    RbTree values;
    if ((values = (RbTree)valuesByKey.get(key)) == null)
    {
      return null;
    }
    return values.get(value);
  }

  /**
   * Remove all entries from the map.
   */
  public final synchronized void clear()
  {
    this.keyList.clear();
    this.valuesByKey.clear();
  }
}

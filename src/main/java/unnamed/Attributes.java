/*
 * Wraps a Hashtable of string keys to arbitrary values, with typed put and get helpers that return
 * a caller-supplied default when a key is absent.
 */
package unnamed;

import java.util.Hashtable;

public class Attributes
{
  public Hashtable values;

  public Attributes()
  {
    super();
    values = new Hashtable();
  }

  public Object getOrDefault(String key, Object defaultValue)
  {
    // A Hashtable cannot hold null values, so a null from get means the key is absent.
    Object value = values.get(key);
    if (value == null)
    {
      return defaultValue;
    }
    return value;
  }

  public boolean containsKey(String key)
  {
    return values.containsKey(key);
  }

  public void put(String key, Object value)
  {
    values.put(key, value);
  }

  public void putString(String key, String value)
  {
    values.put(key, value);
  }

  public String getString(String key, String defaultValue)
  {
    Object value = values.get(key);
    if (value == null)
    {
      return defaultValue;
    }
    String sval;
    // A value of another type under this key, such as the Integer stored by putInt, returns the
    // default instead of raising a ClassCastException.
    try
    {
      sval = (String)value;
    }
    catch (ClassCastException cce)
    {
      return defaultValue;
    }
    return sval;
  }

  public void putInt(String key, int value)
  {
    // Stored boxed as an Integer, so getString on this key returns its default.
    values.put(key, new Integer(value));
  }
}

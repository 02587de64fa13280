package unnamed;

/**
 * Equality and hash code are both based on "key=value", so key "a=b" with value "c" equals key "a"
 * with value "b=c".
 */
public final class KeyValue
{
  public String key = "";
  public String value = "";

  /**
   * Get a hashcode for this object.
   *
   * @return a hashcode
   */
  public final int hashCode()
  {
    return toString().hashCode();
  }

  /**
   * Determine if two objects are equivalent.
   *
   * @param object the object to compare
   * @return true if the two objects are equivalent
   */
  public final boolean equals(Object object)
  {
    if ((object == null) || (!(object instanceof KeyValue))) {
      return false;
    }
    return toString().equals(object.toString());
  }

  /**
   * Get a string representation of the value.
   *
   * @return a string
   */
  public final String toString()
  {
    return this.key + "=" + this.value;
  }
}

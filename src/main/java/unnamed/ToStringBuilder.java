/*
 * Builds strings like name [a:1 / b:"x"]; e.g. create("Msg").addLong("id", 7).addString("s", "hi")
 * gives Msg [id:7 / s:"hi"].
 */
package unnamed;

public final class ToStringBuilder
{
  private static String openBracket = " [";
  private static String closeBracket = "]";
  private static String keyValueSeparator = ":";
  private static String fieldSeparator = " / ";
  
  private StringBuffer buffer = new StringBuffer();
  private String name;
  private boolean prefixAdded = false;
  private boolean hasField = false;

  public static ToStringBuilder create(String itemName)
  {
    return new ToStringBuilder(itemName);
  }

  /**
   * With no name the result starts with the space before the bracket.
   */
  public ToStringBuilder()
  {
    this(null);
  }

  private ToStringBuilder(String itemName)
  {
    buffer.append(openBracket);
    name = itemName;
  }

  public final ToStringBuilder addLong(String fieldName, long fieldValue)
  {
    if(hasField)
      buffer.append(fieldSeparator);
    buffer.append(fieldName).append(keyValueSeparator).append(fieldValue);
    hasField = true;
    return this;
  }

  public final ToStringBuilder addObject(String fieldName, Object fieldValue)
  {
    if(hasField)
      buffer.append(fieldSeparator);
    buffer.append(fieldName).append(keyValueSeparator).append(fieldValue);
    hasField = true;
    return this;
  }

  public final ToStringBuilder addString(String fieldName, String fieldValue)
  {
    if(hasField)
      buffer.append(fieldSeparator);
    buffer.append(fieldName).append(keyValueSeparator).append('"').append(fieldValue).append('"');
    hasField = true;
    return this;
  }

  /**
   * The name is inserted only once. The closing bracket is appended for the copy and then removed,
   * so fields can still be added and toString called again.
   */
  public final String toString()
  {
    if(!prefixAdded && name != null)
    {
      buffer.insert(0, name);
      prefixAdded = true;
    }
    buffer.append(closeBracket);
    String result = buffer.toString();
    buffer.delete(buffer.length() - closeBracket.length(), buffer.length());
    return result;
  }
}

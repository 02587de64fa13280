/*
 * Holds one named status reading and its decoded values, shaped by name.
 */
package unnamed;

final class StatusEntry
{
   public String     name;
   public Object[]   values;
}

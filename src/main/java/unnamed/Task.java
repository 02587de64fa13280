/*
 * A unit of work run with the Attributes context handed to it.
 */
package unnamed;

public interface Task
{
  void run(Attributes context);
}

/*
 * Mutable box holding one AsyncOperation reference, set and read directly.
 */
package unnamed;

public final class TaskHolder
{
    public AsyncOperation task;
}

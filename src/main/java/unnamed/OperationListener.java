/*
 * Callbacks for an AsyncOperation: onUpdate for state changes and status messages, and onCompleted
 * once the run ends.
 */
package unnamed;

public interface OperationListener
{
  void onCompleted();

  void onUpdate(int state, String statusMessage);
}

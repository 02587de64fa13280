/*
 * Passes every dispatched command to the owning PageScreen's handleCommand; the listener argument
 * is not used.
 */
package unnamed;

final class ChangeRelay implements ActionHandler
{
  private final PageScreen owner;

  ChangeRelay(PageScreen owner)
  {
    this.owner = owner;
  }

  public final void dispatchCommand(Command4 command, ContentListener listener)
  {
    this.owner.handleCommand(command);
  }
}

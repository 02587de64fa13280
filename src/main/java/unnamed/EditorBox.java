/*
 * LCDUI TextBox used as a ContentListener screen. Command additions and removals go straight to
 * the TextBox, and setListener routes its commands to an ActionHandler.
 */
package unnamed;

import javax.microedition.lcdui.TextBox;

public final class EditorBox extends TextBox
    implements ContentListener
{

    public EditorBox(String title, String text, int maxSize, int constraints)
    {
        super(title, text, maxSize, constraints);
    }

    /** MIDP lets null empty the box; MicroEmulator's TextBox throws on null. */
    public final void setString(String text)
    {
        super.setString(text == null ? "" : text);
    }

    public final void sizeChanged(int w, int h)
    {
    }

    public final void onItemAdded(Command4 command)
    {
        super.addCommand(command);
    }

    public final void onItemRemoved(Command4 command)
    {
        super.removeCommand(command);
    }

    public final void setListener(ActionHandler handler)
    {
        // Each call installs a new wrapped listener that replaces the previous one; commands reach
        // the handler with this box as the source.
        super.setCommandListener(new SerialCommandListener(new CommandDispatcher(handler,
                                                       this)));
    }
}

package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Connects an LCDUI command listener to an ActionHandler. It passes on only Command4 instances,
 * always with the screen given at construction.
 */
public final class CommandDispatcher
        implements CommandListener
{
    private ActionHandler target;
    private ContentListener screen;

    public CommandDispatcher(ActionHandler target, ContentListener screen)
    {
        this.target = target;
        this.screen = screen;
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if (command instanceof Command4)
            target.dispatchCommand((Command4) command, screen);
    }
}

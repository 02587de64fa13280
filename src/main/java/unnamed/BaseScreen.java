/*
 * Abstract screen drawn on the single Clock canvas. It keeps its own title, command list and
 * command handler, and show() pushes them onto the canvas. The canvas goes full screen only when
 * the screen has neither commands nor a title. hide() takes back any command that the clock's
 * current form does not also own. While the screen is shown, onItemAdded, onItemRemoved and
 * setTitle keep the canvas in step. Input, size and notify hooks are empty so subclasses can
 * override them.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen implements ContentListener
{
    String title;
    private ActionHandler listener;
    /**
     * Created when the first command is added; while it is null the screen has no command bar and
     * getHeight uses the full canvas height.
     */
    private ObjectList commands;
    /**
     * Set by show and cleared by hide; it decides whether title and command changes reach the
     * canvas at once or wait for the next show.
     */
    boolean shown;

    protected BaseScreen()
    {
    }

    protected void keyPressed(int keyCode)
    {
    }

    protected void keyRepeated(int keyCode)
    {
    }

    protected void keyReleased(int keyCode)
    {
    }

    protected void pointerPressed(int x, int y)
    {
    }

    protected void pointerReleased(int x, int y)
    {
    }

    protected void pointerDragged(int x, int y)
    {
    }

    public static void repaint()
    {
        // Does nothing when no Clock exists yet.
        Clock clock;
        if ((clock = Clock.peekInstance()) != null)
            clock.requestRepaint();
    }

    protected final void show()
    {
        // Requires a Clock instance to exist.
        Clock clock = Clock.peekInstance();
        clock.setFullScreenMode(commands == null && title == null);
        if (commands != null)
        {
            // Commands are added in list order up to the first null entry; the handler is
            // installed after them.
            Object[] items = commands.toArray();
            for (int i = 0; i < items.length; i++)
            {
                Command command = (Command) items[i];
                if (command != null)
                    clock.addCommand(command);
                else
                    break;
            }

            clock.setCommandHandler(listener);
        }
        clock.setTitle(title);
        shown = true;
        // showNotify runs after shown is set, so subclasses already see the screen as shown.
        showNotify();
    }

    protected final void hide()
    {
        Object[] items;
        Clock clock;
        BaseScreen screen;
        if (commands != null)
        {
            items = commands.toArray();
            clock = Clock.peekInstance();
            screen = clock.currentForm;
            // currentForm is read before this screen is marked hidden, so it may be the incoming
            // screen whose commands must stay.
            for (int i = 0; i < items.length; i++)
            {
                Command command = (Command) items[i];
                if (command != null)
                {
                    // commands shared with the current screen stay on the canvas
                    if (screen != null && screen.commands != null && screen.commands.contains(command))
                        continue;
                    clock.removeCommand(command);
                } else
                {
                    break;
                }
            }

        }
        shown = false;
        hideNotify();
    }

    protected final void close()
    {
        hide();
    }

    protected void showNotify()
    {
    }

    protected void hideNotify()
    {
    }

    protected abstract void paint(Graphics g);

    public void sizeChanged(int w, int h)
    {
    }

    public final int getWidth()
    {
        return Clock.getCanvasWidth();
    }

    /**
     * With commands, the reduced height from initialHeight is used to make room for the command bar.
     */
    public final int getHeight()
    {
        if (commands != null)
            return Clock.peekInstance().initialHeight;
        else
            return Clock.getCanvasHeight();
    }

    public void setListener(ActionHandler handler)
    {
        listener = handler;
    }

    public void onItemAdded(Command4 command)
    {
        if (commands == null)
            commands = new ObjectList();
        // A non-null command already in the list is ignored, so it is never added twice.
        if (command != null && commands.contains(command))
            return;
        commands.add(command);
        if (shown)
            Clock.peekInstance().addCommand(command);
    }

    public void onItemRemoved(Command4 command)
    {
        if (commands == null || command == null)
        {
            return;
        } else
        {
            // The canvas command is removed even while this screen is hidden.
            commands.remove(command);
            if (!commands.contains(command))
                Clock.peekInstance().removeCommand(command);
            return;
        }
    }

    public final Object[] getCommands()
    {
        // Returns null until a command has been added, otherwise the list's toArray result.
        if (commands == null)
            return null;
        else
            return commands.toArray();
    }

    public final void setTitle(String title)
    {
        this.title = title;
        // While hidden the title is only stored; show() applies it later.
        if (shown)
            Clock.peekInstance().setTitle(title);
    }
}

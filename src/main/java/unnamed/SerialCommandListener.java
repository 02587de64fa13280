package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Hands each command on to a listener through Clock.callSerially, so that it runs on the display's
 * event thread one event at a time with the paints and key events, as MIDP delivers events; an
 * emulator may call command listeners from its own window's thread.
 */
final class SerialCommandListener implements CommandListener, Runnable
{
    private final CommandListener listener;
    private Command command;
    private Displayable displayable;

    SerialCommandListener(CommandListener listener)
    {
        this.listener = listener;
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // A new instance per command, so commands queued before they run each keep their own
        // command and displayable.
        SerialCommandListener event = new SerialCommandListener(listener);
        event.command = command;
        event.displayable = displayable;
        Clock.peekInstance().callSerially(event);
    }

    public final void run()
    {
        // Runs when Clock gets to the queued call, on its serial thread, not on the thread that
        // delivered the command.
        listener.commandAction(command, displayable);
    }
}

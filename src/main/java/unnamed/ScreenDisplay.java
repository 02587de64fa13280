/*
 * Thin wrapper over the MIDlet's LCDUI Display, created through create() and used as the
 * UiDispatcher for serial calls, colors and switching the current screen.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class ScreenDisplay
        implements UiDispatcher
{
    public Display display;

    private ScreenDisplay(MIDlet midlet)
    {
        display = Display.getDisplay(midlet);
    }

    public final void callSerially(Runnable r)
    {
        display.callSerially(r);
    }

    public final int getColor(int colorSpecifier)
    {
        return display.getColor(colorSpecifier);
    }

    /**
     * Makes the given Clock the current displayable on the display.
     */
    public final void addItemListener(Clock displayable)
    {
        display.setCurrent(displayable);
    }

    public final void addFormListener(ContentListener listener)
    {
        // The listener must be a Displayable, or the cast throws ClassCastException.
        Displayable displayable = (Displayable) listener;
        display.setCurrent(displayable);
    }

    public static ScreenDisplay create(MIDlet main)
    {
        return new ScreenDisplay(main);
    }
}

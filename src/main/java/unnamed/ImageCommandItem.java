/*
 * Builds a pressable item: every constructor ends in the five-argument one, which sets a default
 * command and routes its commands back to this item, so a press reaches the listener through
 * onCommand.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A button: text with an optional icon whose default command tells the listener it was pressed.
 */
public final class ImageCommandItem extends ImageField implements CommandTarget
{
    private ButtonClickListener listener;

    /**
     * The text doubles as the command label, with no icon and no style.
     */
    public ImageCommandItem(String text, ButtonClickListener listener)
    {
        this(text, text, null, listener, null);
    }

    public ImageCommandItem(String text, ButtonClickListener listener, PropertyMap style)
    {
        this(text, text, null, listener, style);
    }

    public ImageCommandItem(String text, String commandLabel, ButtonClickListener listener, PropertyMap style)
    {
        this(text, commandLabel, null, listener, style);
    }

    public ImageCommandItem(String text, String commandLabel, Image icon, ButtonClickListener listener)
    {
        this(text, commandLabel, icon, listener, null);
    }

    public ImageCommandItem(String text, String commandLabel, Image icon, ButtonClickListener listener, PropertyMap style)
    {
        super(null, text, icon, style);
        this.listener = listener;
        setDefaultCommand(new Command4(commandLabel, 8, 0));
        setCommandListener(this);
    }

    /**
     * Ignores which command or item arrived, so any command delivered here counts as a press.
     */
    public final void onCommand(Command4 command, BaseItem item)
    {
        listener.onButtonClicked(this);
    }
}

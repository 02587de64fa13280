package unnamed;

/**
 * Told when an ImageCommandItem is pressed.
 */
public interface ButtonClickListener
{
    /**
     * The pressed button is passed, so one listener can serve several.
     */
    void onButtonClicked(ImageCommandItem button);
}

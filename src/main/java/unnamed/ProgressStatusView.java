package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Shows the status of an asynchronous operation as an icon next to a message.
 */
public final class ProgressStatusView extends Container implements OperationListener
{
  /**
   * Success and error icons are shown only while this is true.
   */
  private boolean enabled = true;
  // Once called, the success and error icons are no longer shown.
  public final void setAnimated(boolean b)
  {
    // The argument is ignored; any call disables the success and error icons for good.
    enabled = false;
  }

    /**
     * These sprites are static and shared by every instance. Each constructor replaces them, and
     * destroy on any instance nulls the pinwheel for all.
     */
    private static RangeValue pinwheelSprite;
    private static ImageItem errorSprite;
    private static ImageItem successSprite;

    private int status;

    private TextItem messageText;
    private AsyncOperation statusSource;

    public ProgressStatusView()
    {
        super(false,Theme.panel42);

        try
        {
            // If an image fails to load, the sprite keeps its previous value, possibly null;
            // showSprite then adds nothing.
            errorSprite = new ImageItem("", Image.createImage("/progress_error.png"), 0, "",Theme.panel41);
            successSprite = new ImageItem("", Image.createImage("/progress_success.png"), 0, "",Theme.panel41);
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }

        pinwheelSprite = new RangeValue(null, false, -1, 2, Theme.panel37);

        status = 0;

        messageText = new TextItem("", "",Theme.panel35);

        // Status starts at 0, so a new view shows the pinwheel.
        updateStatusIcon();
    }

    /**
     * Sets the source of status updates in this view.
     * @param statusSource The new opstatus source.
     * @param statusMessage The message to show; if blank, the source's own message is used.
     */
    public final void setStatusSource(AsyncOperation statusSource, String statusMessage)
    {
        if(this.statusSource != null)
        {
            this.statusSource.removeListener(this);
        }
        
        if(StringUtil3.isWhitespaceOnly(statusMessage))
        {
            // statusSource must not be null; it is dereferenced here and below.
            setMessageText(statusSource.statusMessage);
        }
        else
        {
            setMessageText(statusMessage);
        }
        
        this.statusSource = statusSource;
        this.statusSource.addListener(this);
        
        setStatus(statusSource.state);
    }

    /**
     * Frees resources associated with this item for destruction.
     */
    public final void destroy()
    {
        if(this.statusSource != null)
        {
            this.statusSource.removeListener(this);
            this.statusSource = null;
        }

        if(pinwheelSprite != null)
        {
            pinwheelSprite.destroy();
            pinwheelSprite = null;
        }
    }

    /**
     * Rebuilds the view with the icon for the current status.
     */
    private void updateStatusIcon()
    {
        // The view is emptied and rebuilt on every status change. With enabled false and a final
        // status, it stays empty.
        clear();

        // 0 and 1 show the pinwheel, 17 the success icon, anything else the error icon.
        switch(status)
        {
            case 0:
            case 1:
                showSprite(pinwheelSprite, messageText);
                break;

            case 17:
                if(enabled)
                showSprite(successSprite, messageText);
                break;

            default:
                if(enabled)
                showSprite(errorSprite, messageText);
                break;
        }

        repaint();
    }

    /**
     * Adds the specified sprite and caption to this view.  Nothing is added if either is null.
     * @param sprite The sprite to show.
     * @param textCaption The description text to display adjacent to the icon.
     */
    private void showSprite(BaseItem sprite, TextItem textCaption)
    {
        if(sprite == null || textCaption == null)
        {
            return;
        }
        
            addChild(sprite);
            addChild(textCaption);
    }

    /**
     * Indicates that the progress of this operation has changed.
     * @param status The new progress status.
     * @param message The new status message.
     */
    public final void onUpdate(int status, String message)
    {
        // The icon is rebuilt before the text changes. The caption is the same TextItem instance,
        // so the new text still shows.
        setStatus(status);
        setMessageText(message);
        
        repaint();
    }

    public final void onCompleted()
	{
		// No action required here.
	}

    private void setMessageText(String text)
    {
        messageText.setText(text);
    }

    /**
     * Sets the current status of this <code>ProgressStatusView</code>.
     * @param newStatus The status to set.
     */
    private void setStatus(int newStatus)
    {
        status = newStatus;

        updateStatusIcon();
    }
}

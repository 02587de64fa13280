/*
 * Lays out and paints a text item beside an icon by giving the text only the space left after the
 * icon and gap, then widening the measured result back by that space. Without an icon, both sizing
 * and painting fall through to the plain text item.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A text item with an icon before its text, or after it when anchored right.
 */
public class ImageField extends TextItem
{
    Image image;
    private boolean iconRight;

    public ImageField(String text, Image icon)
    {
        this(null, text, icon, null);
    }

    public ImageField(String text, Image icon, PropertyMap style)
    {
        this(null, text, icon, style);
    }

    public ImageField(String label, String text, Image icon, PropertyMap style)
    {
        super(label, text, style);
        this.image = icon;
    }

    public final void setImage(Image icon)
    {
        this.image = icon;
        invalidate();
    }

    /** Graphics.RIGHT puts the icon after the text. */
    public final void setAnchor(int anchor)
    {
        // Only the RIGHT bit matters, so any other anchor keeps the icon on the left.
        iconRight = (anchor & Graphics.RIGHT) != 0;
    }

    protected void sizeContent(int firstLineWidth, int availWidth, int availHeight)
    {
        if (image == null)
        {
            super.sizeContent(firstLineWidth, availWidth, availHeight);
            return;
        }
        // The reserved strip is the icon width plus innerGapB; for example, a 16 pixel icon with
        // gap 4 leaves the text 80 of 100 pixels and makes the item 20 pixels wider than its text.
        int space = image.getWidth() + innerGapB;
        super.sizeContent(firstLineWidth - space, availWidth - space, availHeight);
        contentWidth += space;
        // The row is at least as tall as the icon.
        if (contentHeight < image.getHeight())
            contentHeight = image.getHeight();
    }

    public void paintContent(int x, int y, int left, int right, Graphics g)
    {
        if (image == null)
        {
            super.paintContent(x, y, left, right, g);
            return;
        }
        int space = image.getWidth() + innerGapB;
        if (iconRight)
        {
            g.drawImage(image, right - image.getWidth(), y, Graphics.TOP | Graphics.LEFT);
            super.paintContent(x, y, left, right - space, g);
        } else
        {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            super.paintContent(x + space, y, left + space, right, g);
        }
    }
}

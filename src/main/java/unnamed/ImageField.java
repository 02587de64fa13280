package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A text item with an icon before its text, or after it when anchored right.
 */
public class ImageField extends TextItem
{
    private Image icon;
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
        this.icon = icon;
    }

    public final void setImage(Image icon)
    {
        this.icon = icon;
        invalidate();
    }

    /** Graphics.RIGHT puts the icon after the text. */
    public final void setAnchor(int anchor)
    {
        iconRight = (anchor & Graphics.RIGHT) != 0;
    }

    protected void sizeContent(int firstLineWidth, int availWidth, int availHeight)
    {
        if (icon == null)
        {
            super.sizeContent(firstLineWidth, availWidth, availHeight);
            return;
        }
        int space = icon.getWidth() + innerGapB;
        super.sizeContent(firstLineWidth - space, availWidth - space, availHeight);
        contentWidth += space;
        if (contentHeight < icon.getHeight())
            contentHeight = icon.getHeight();
    }

    public void paintContent(int x, int y, int left, int right, Graphics g)
    {
        if (icon == null)
        {
            super.paintContent(x, y, left, right, g);
            return;
        }
        int space = icon.getWidth() + innerGapB;
        if (iconRight)
        {
            g.drawImage(icon, right - icon.getWidth(), y, Graphics.TOP | Graphics.LEFT);
            super.paintContent(x, y, left, right - space, g);
        } else
        {
            g.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
            super.paintContent(x + space, y, left + space, right, g);
        }
    }
}

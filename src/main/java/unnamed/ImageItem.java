/*
 * Sizes itself to exactly scaledImage, or to nothing when it is null, and paints it at the content
 * origin; the label, layout and style go to BaseItem.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An item showing one image (scaledImage, which subclasses may replace by a resized copy).
 */
public class ImageItem extends BaseItem
{
    protected Image scaledImage;

    public ImageItem(String label, Image image, int layout, String altText, PropertyMap style)
    {
        super(label, layout, 0, style);
        this.scaledImage = image;
    }

    protected void sizeContent(int firstLineWidth, int availWidth, int availHeight)
    {
        // A null image gives a 0 by 0 content box.
        contentWidth = scaledImage == null ? 0 : scaledImage.getWidth();
        contentHeight = scaledImage == null ? 0 : scaledImage.getHeight();
    }

    /**
     * Nothing is drawn for a null image.
     */
    protected void paintContent(int x, int y, int left, int right, Graphics g)
    {
        if (scaledImage != null)
            g.drawImage(scaledImage, x, y, Graphics.TOP | Graphics.LEFT);
    }
}

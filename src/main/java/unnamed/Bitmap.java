package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents an image as an array of pixels.
 */
public final class Bitmap {
    
    /**
     * The image pixels. The array has width * height elements.
     */
    public int[] pixels;

    /**
     * The image width.
     */
    public int width;

    /**
     * The image height.
     */
    public int height;

    /**
     * Whether the pixels are drawn with their alpha channel.
     */
    public boolean hasAlpha;

    /**
     * Public constructor that creates an empty Bitmap
     * with the specified width and height and
     * using an alpha channel.
     */
    public Bitmap(int width, int height) {
        // The pixel array starts all zero, which with alpha on is fully transparent.
        this(new int[width * height], width, height, true);
    }

    /**
     * Public constructor that creates a bitmap
     * from an array of pixels.  The height is
     * calculated based on the assumption that there
     * is no padding to ensure the integrity of the image.
     */
    public Bitmap(int[] pixels, int width) {
        this(pixels, width, true);
    }

    /**
     * Public constructor that creates a bitmap
     * from an array of pixels, always using an alpha channel.
     * The height is calculated based on the assumption that there
     * is no padding to ensure the integrity of the image.
     */
    public Bitmap(int[] pixels, int width, boolean hasAlpha) {
        // The hasAlpha argument is ignored; this always turns alpha on.
        setPixels(pixels, width, true);
    }
    
    /**
     * Public constructor that creates a bitmap
     * from an Image, without an alpha channel.
     */
    public Bitmap(Image image, boolean hasAlpha) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        // The hasAlpha argument is ignored; image data is always drawn without alpha.
        setPixels(pixels, w, false);
    }

    /**
     * Private constructor that is used by the public constructors.
     */
    private Bitmap(int[] pixels, int width, int height, boolean hasAlpha) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
        this.hasAlpha = hasAlpha;
    }

    /**
     * Update this Bitmap's pixel data.
     */
    public final void setPixels(int[] pixels, int width, boolean hasAlpha) {
        this.pixels = pixels;
        this.width = width;
        // Height is derived by integer division, so any remainder is dropped: 10 pixels at width 3
        // give height 3, leaving one pixel unused. A width of zero throws.
        this.height = pixels.length / width;
        this.hasAlpha = hasAlpha;
    }

    /**
     * Draw this bitmap onto a Graphics at the specified coordinates.
     */
    public final void draw(int x, int y, Graphics g) {
        PixelRenderer.draw(pixels, x, y, width, height, hasAlpha, g);
    }
}

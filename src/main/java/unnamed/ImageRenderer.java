package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * manages the drawing of images with a particular graphics context
 */
public final class ImageRenderer
{
    /** the underlying graphics context */
    private Graphics graphics = null;

    //--------------------------------------------------------------------------
    // CONSTRUCTORS
    //--------------------------------------------------------------------------

    public ImageRenderer(final Graphics graphics)
    {
        this.graphics = graphics;
    }

    //--------------------------------------------------------------------------
    // STATIC INITIALIZER
    //--------------------------------------------------------------------------

    static
    {
        byte[][] kernel3x3 = new byte[][] {
            {1, 2, 1},
            {2, 4, 2},
            {1, 2, 1}};

        byte[][] kernel5x5 = new byte[][] {
            {0, 1, 2, 1, 0},
            {1, 3, 5, 3, 1},
            {2, 5, 9, 5, 2},
            {1, 3, 5, 3, 1},
            {0, 1, 2, 1, 0}};
    }

    public final void drawImage(final Image image, final int x,
                                final int y, final int anchor)
    {
        this.graphics.drawImage(image, x, y, anchor);
    }

    /**
     * Rotate an image about a pivot point and draw it
     *
     * @param image The image to draw
     * @param scaleX X of the pivot point within the image
     * @param scaleY Y of the pivot point within the image
     * @param originX X at which the pivot point is drawn
     * @param originY Y at which the pivot point is drawn
     * @param degrees Heading in degrees; the image is rotated by 90 - degrees
     */
    public final void drawRotatedImage(final Image image, final int scaleX,
                                final int scaleY, final int originX,
                                final int originY, final int degrees)
    {
        Bitmap refRGB1 = new Bitmap(image, true);

        // A heading of 90 gives no rotation, and 0 gives a 90 degree turn.
        int angle = -(degrees - 90);

        int[] srcPixels = refRGB1.pixels;
        int srcWidth = refRGB1.width;
        int srcHeight = refRGB1.height;

        double cos = Math.cos(3.141592653589793 * angle / 180.0);
        double sin = Math.sin(3.141592653589793 * angle / 180.0);

        // Width of the rotated image
        int newWidth;
        // Exact right angles avoid rounding error from the trigonometric bounds.
        if (angle == -90 || angle == 90 || angle == 270 || angle == -270)
        {
            newWidth = srcHeight;
        }
        else if (angle == 360 || angle == 180 || angle == 0)
        {
            newWidth = srcWidth;
        }
        else
        {
            long x1 = DateUtils.round(srcWidth * cos);
            long x2 = DateUtils.round(-srcHeight * sin);
            long x3 = DateUtils.round(srcWidth * cos - srcHeight * sin);

            long minX = 0L;
            if (x1 < 0L) minX = x1;
            if (x2 < minX) minX = x2;
            if (x3 < minX) minX = x3;

            long maxX = 0L;
            if (x1 > 0L) maxX = x1;
            if (x2 > maxX) maxX = x2;
            if (x3 > maxX) maxX = x3;

            // Width is the span of the rotated corner x positions, the origin corner at 0
            // included.
            newWidth = (int)(maxX - minX);
        }

        // Height of the rotated image
        int newHeight;
        if (angle == -90 || angle == 90 || angle == 270 || angle == -270)
        {
            newHeight = srcWidth;
        }
        else if (angle == 360 || angle == 180 || angle == 0)
        {
            newHeight = srcHeight;
        }
        else
        {
            long y1 = DateUtils.round(sin * 0.0 + cos * 0.0);
            long y2 = DateUtils.round(srcWidth * sin + cos * 0.0);
            long y3 = DateUtils.round(sin * 0.0 + srcHeight * cos);
            long y4 = DateUtils.round(srcWidth * sin + srcHeight * cos);

            long minY = y1;
            if (y2 < y1) minY = y2;
            if (y3 < minY) minY = y3;
            if (y4 < minY) minY = y4;

            long maxY = y1;
            if (y2 > y1) maxY = y2;
            if (y3 > maxY) maxY = y3;
            if (y4 > maxY) maxY = y4;

            // With the y1 term 0, this is the span of the four corner y positions.
            newHeight = (int)(maxY - minY);
        }

        int[] rotated = new int[newWidth * newHeight];

        int srcCenterX = srcWidth / 2;
        int srcCenterY = srcHeight / 2;
        int dstCenterY = newHeight / 2;
        int dstCenterX = newWidth / 2;

        // Sine and cosine in 10 bit fixed point
        int cosFixed = (int)(cos * 1024.0);
        // Scaled by 1024 so the inner loop uses integer multiply and shift by 10; 0.5 becomes 512.
        int sinFixed = (int)(sin * 1024.0);

        int lastRow = newHeight - 1;
        int lastIndex = srcPixels.length - 1;
        int lastColumn = srcWidth - 1;

        int[] rowX = new int[newHeight];
        int[] rowY = new int[newHeight];

        for (int y = 0; y < newHeight; y++)
        {
            // Row offsets are precomputed once per target row and reused for every column.
            rowX[y] = srcCenterX + ((y - dstCenterY) * sinFixed >> 10);
            rowY[y] = srcCenterY + ((y - dstCenterY) * cosFixed >> 10);
        }

        // Map every target pixel back to its source pixel
        int x = -1;
        while (++x < newWidth)
        {
            int dx = (x - dstCenterX) * cosFixed >> 10;
            int dy = (x - dstCenterX) * sinFixed >> 10;

            int y = -1;
            // The loop stops before lastRow, so the bottom target row is never filled and stays 0.
            while (++y < lastRow)
            {
                int sourceX;
                int sourceIndex;
                // Target pixels that map outside the source keep 0, which is transparent when the
                // bitmap has alpha.
                if ((sourceX = dx + rowX[y]) >= 0 && sourceX <= lastColumn
                    && (sourceIndex = sourceX + (rowY[y] - dy) * srcWidth) >= 0
                    && sourceIndex <= lastIndex)
                {
                    rotated[x + y * newWidth] = srcPixels[sourceIndex];
                }
            }
        }

        // The rotated buffer replaces the bitmap contents; width and height are then set to match.
        refRGB1.setPixels(rotated, newWidth, refRGB1.hasAlpha);

        refRGB1.width = newWidth;
        refRGB1.height = newHeight;

        double xb_top = Math.cos(3.141592653589793 * angle / 180.0);
        double yb_left = Math.sin(3.141592653589793 * angle / 180.0);

        // Rotate the pivot's offset from the original image center
        int pivotX = scaleX - srcWidth / 2;
        int pivotY = scaleY - srcHeight / 2;
        // The pivot's offset from the source center is rotated by the same angle so the pivot
        // lands on originX and originY.
        int rotatedX = (int)(pivotX * xb_top - pivotY * yb_left);
        int rotatedY = (int)(pivotX * yb_left + pivotY * xb_top);

        int left = originX - refRGB1.width / 2;
        refRGB1.draw(left - rotatedX,
            originY - refRGB1.height / 2 - rotatedY, this.graphics);
    }
}

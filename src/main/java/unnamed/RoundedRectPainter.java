/*
 * Draws anti-aliased rounded rectangles on a MIDP Graphics. drawRoundRect draws four straight
 * edges, each inset by half the corner size, then four quarter-ellipse corners through drawCorner.
 * drawCorner places pairs of partly transparent pixels through drawAlphaPixel, using the colour
 * saved by setColor. fillRoundRect draws several outlines with changing radii and then lets
 * Graphics.fillRoundRect fill the interior. setColor has to be called first so that currentColor
 * matches the Graphics; otherwise corner pixels use the field's initial value 0, black.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RoundedRectPainter
{
        private Graphics graphics;
        /**
         * A one-element ARGB array reused for every pixel that drawAlphaPixel writes; because it
         * is static, all painters share it.
         */
        private static final int PIXEL_BUFFER[] = new int[1];
        private int currentColor;

        public RoundedRectPainter(Graphics graphics) {
            this.graphics = graphics;
        }



        public final void setColor(int color){
            graphics.setColor(color);
            // The colour is read back from the Graphics, so the corner pixels use the value the
            // Graphics reports.
            currentColor = graphics.getColor();
        }

        public final void fillRect(int x, int y, int width, int height){
            // The fill starts at x and y relative to the current translation.
            graphics.fillRect(x, y, width, height);
        }

        public final void drawRoundRect(int x, int y, int width, int height, int rx, int ry){
            int arcHeight;
            // rx and ry are full corner sizes halved into radii, so rx 10 gives arcWidth 5.
            int arcWidth = rx / 2;
            // When either radius is under 2, that is rx or ry below 4, a plain rectangle is drawn,
            // and the edges and corners below are drawn as well.
            if (((arcHeight = ry / 2) < 2) || (arcWidth < 2)){
                graphics.drawRect(x, y, width, height);
            }
            graphics.drawLine(x+arcWidth, y , x+(width-arcWidth), y); // N
            graphics.drawLine(x+arcWidth, y+height, x+(width-arcWidth), y + height); // S
            graphics.drawLine(x, y+arcHeight , x, y+(height-arcHeight)); // W
            graphics.drawLine(x+width, y+arcHeight , x+width, y+(height-arcHeight)); // E
            // Each corner box starts at the rectangle's edge and is 2*arcWidth+1 wide and
            // 2*arcHeight tall, so its centre is the inner corner point; the -1 and 1 signs pick
            // the quadrant, for example -1,-1 steps pixels left and up for the top-left corner.
            drawCorner(x,           y,            2*arcWidth+1, 2*arcHeight, -1, -1);
            drawCorner(x,           y+height-2*arcHeight, 2*arcWidth+1, 2*arcHeight, -1, 1);
            drawCorner(x+width-2*arcWidth,  y+height-2*arcHeight, 2*arcWidth+1, 2*arcHeight, 1, 1);
            drawCorner(x+width-2*arcWidth,  y,            2*arcWidth+1, 2*arcHeight, 1, -1);
        }

        public final void fillRoundRect(int x, int y, int width, int height, int rx, int ry){
            // The full-size outline comes first; five outlines one pixel inside it, with radii
            // from rx-4 up to rx, lay extra anti-aliased rings; the solid fill then covers the
            // interior, with radii reduced by 1.
            drawRoundRect(x,y,width,height,rx,ry);
            drawRoundRect(x+1,y+1,width-2,height-2,rx-4,ry-4);
            drawRoundRect(x+1,y+1,width-2,height-2,rx-3,ry-3);
            drawRoundRect(x+1,y+1,width-2,height-2,rx-2,ry-2);
            drawRoundRect(x+1,y+1,width-2,height-2,rx-1,ry-1);
            drawRoundRect(x+1,y+1,width-2,height-2,rx,ry);
            graphics.fillRoundRect(x+1, y+1, width-1, height-1, rx-1, ry-1);
        }

        // Draws one anti-aliased quarter ellipse; cx and cy give the direction of the quadrant.
        private void drawCorner(int x, int y, int w, int h, int cx, int cy) {
            int a = w / 2;
            int b = h / 2;
            int a2 = a * a;
            int b2 = b * b;
            int x2 = x+a;
            int y2 = y+b;

            // First arc...
            int segs = (int)((a2 / Math.sqrt(a2 + b2)) + 0.5);
            for (int i = 0; i <= segs; i++){
                // The exact curve height is split between two pixels by its fraction: for i=3 and
                // a=b=5, y3 is 4.0, so pixel 4 gets full alpha and pixel 5 gets none.
                double y3 = b * Math.sqrt(1.0 - ((double)(i*i) / (double)a2));
                int py = (int)y3;
                double rem = y3 - py;
                drawAlphaPixel(x2+(cx * i), y2+(cy * (py + 1)), (float)rem);
                drawAlphaPixel(x2+(cx * i), y2+(cy * py), (float)(1.0 - rem));
            }
            // Second arc...
            segs = (int)((b2 / Math.sqrt(a2 + b2)) + 0.5);
            for (int i = 0; i <= segs; i++){
                double x3 = a * Math.sqrt(1.0 - ((double)(i*i) / (double)b2));
                int px = (int)x3;
                double rem = x3 - px;
                drawAlphaPixel(x2+(cx * (px + 1)), y2+(cy * i), (float)rem);
                drawAlphaPixel(x2+(cx * px), y2+(cy * i), (float)(1.0 - rem));
            }
        }

        private void drawAlphaPixel(int x, int y, float alpha)
        {
            // An alpha of 0 to 1 is scaled to 0 to 255, so 0.25 gives 63; the colour's RGB bits
            // are kept and the top byte is replaced.
            int a = (int)(alpha * 255.0f);
            PIXEL_BUFFER[0] = currentColor & 0x00FFFFFF;
            PIXEL_BUFFER[0] |= a << 24;
            // processAlpha is true, so the device blends the pixel with what is already drawn
            // instead of overwriting it.
            graphics.drawRGB(PIXEL_BUFFER, 0, 1, x, y, 1, 1, true);
        }
}

/*
 * Stand-in for the phone maker's (Nokia) API com.nokia.mid.ui.DirectUtils, written from the
 * project's callers. It does the plain thing on MicroEmulator.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    /**
     * Creates a mutable image of the given size filled with the given colour.
     * <p>
     * The callers draw into the result (getGraphics), so it has to be mutable; an image from
     * Image.createRGBImage is immutable and getGraphics on it throws IllegalStateException. MIDP's
     * mutable images are opaque (on MicroEmulator they are plain RGB), so the alpha byte of argb is
     * dropped: a "transparent" argb of 0 gives an opaque black image here, where the phone would
     * give a fully transparent one.
     */
    public static Image createImage(int width, int height, int argb) {
        final Image image = Image.createImage(width, height);
        final Graphics g = image.getGraphics();
        g.setColor(argb & 0x00FFFFFF);
        g.fillRect(0, 0, width, height);
        return image;
    }
}

/*
 * Stand-in for the phone maker's (Nokia) API com.nokia.mid.ui.DirectUtils, written from the
 * project's callers. It does the plain thing on MicroEmulator.
 */
package com.nokia.mid.ui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

public class DirectUtils {

    /**
     * Creates a mutable image of the given size filled with the given colour, alpha included: an
     * argb of 0 gives a fully transparent image, as on the phone.
     * <p>
     * The callers draw into the result (getGraphics), draw it and read its pixels (getRGB).
     * MicroEmulator's own mutable images are opaque RGB, so this is its mutable image over an ARGB
     * BufferedImage.
     */
    public static Image createImage(int width, int height, int argb) {
        final BufferedImage pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Arrays.fill(((DataBufferInt) pixels.getRaster().getDataBuffer()).getData(), argb);
        return new J2SEMutableImage(width, height) {
            public Graphics getGraphics() {
                final Graphics2D g = pixels.createGraphics();
                g.setClip(0, 0, getWidth(), getHeight());
                return new J2SEDisplayGraphics(g, this);
            }

            public java.awt.Image getImage() {
                return pixels;
            }

            public void getRGB(int[] rgb, int offset, int scanlength, int x, int y, int w, int h) {
                pixels.getRGB(x, y, w, h, rgb, offset, scanlength);
            }
        };
    }
}

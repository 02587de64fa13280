/*
 * Stand-in for the phone maker's (Nokia) API com.nokia.mid.ui.IdleItem, written from the project's
 * callers. A plain idle screen on MicroEmulator: it tells the listener registered for its events
 * that it is showing, keeps the item made current, and shows that item to a run on request (show,
 * choose), as the phone's idle screen shows it to its user.
 */
package com.nokia.mid.ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An item shown on the phone's idle screen. Subclasses supply the CustomItem size and paint
 * methods.
 */
public abstract class IdleItem extends CustomItem {

    /** The idle screen event that says the idle screen is showing. */
    private static final int SHOWING = 0;

    private static IdleItem current;
    private final Vector commands = new Vector();
    private IdleItemCommandListener commandListener;

    protected IdleItem(String label) {
        super(label);
    }

    /** Sets the listener for idle screen events and tells it that the idle screen is showing. */
    public static void setIdleItemEventListener(IdleEventListener listener) {
        if (listener != null) {
            listener.eventAction(SHOWING);
        }
    }

    /** Makes the given item the one the idle screen shows; always accepted. */
    public static boolean setCurrentIdleItem(IdleItem item) {
        current = item;
        return true;
    }

    /** Adds a command the idle screen offers with this item. */
    public void addCommand(Command c) {
        super.addCommand(c);
        commands.addElement(c);
    }

    /** Sets the listener for the commands chosen on this item. */
    public void setIdleItemCommandListener(IdleItemCommandListener listener) {
        commandListener = listener;
    }

    /**
     * Not in the phone's API: paints the idle screen into a new image, the current item at its
     * preferred size with the labels of its commands below, or returns null when no item is
     * current.
     */
    public static Image show() {
        if (current == null) {
            return null;
        }
        int w = current.getPrefContentWidth(-1);
        int h = current.getPrefContentHeight(w);
        Font font = Font.getDefaultFont();
        Image image = Image.createImage(w, h + font.getHeight());
        Graphics g = image.getGraphics();
        current.paint(g, w, h);
        StringBuffer labels = new StringBuffer();
        for (int i = 0; i < current.commands.size(); i++) {
            labels.append(((Command) current.commands.elementAt(i)).getLabel()).append("  ");
        }
        g.setFont(font);
        g.setColor(0x000000);
        g.drawString(labels.toString(), 0, h, Graphics.TOP | Graphics.LEFT);
        return image;
    }

    /**
     * Not in the phone's API: chooses the current item's command with the given label, as the
     * phone's user does on the idle screen. Returns false when there is no such command.
     */
    public static boolean choose(String label) {
        for (int i = 0; current != null && i < current.commands.size(); i++) {
            Command c = (Command) current.commands.elementAt(i);
            if (c.getLabel().equals(label) && current.commandListener != null) {
                current.commandListener.commandAction(c, current);
                return true;
            }
        }
        return false;
    }
}

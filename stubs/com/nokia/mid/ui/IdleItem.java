/*
 * Stand-in for the phone maker's (Nokia) API com.nokia.mid.ui.IdleItem, written from the project's
 * callers. It does the plain thing on MicroEmulator: the emulator has no active idle screen, so
 * the event listener is only kept (never called) and an item cannot be made current there.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * An item shown on the phone's idle screen. Subclasses supply the CustomItem size and paint
 * methods.
 */
public abstract class IdleItem extends CustomItem {

    private static IdleEventListener eventListener;

    private IdleItemCommandListener commandListener;

    protected IdleItem(String label) {
        super(label);
    }

    /** Sets the listener for idle screen events (kept, but never called on the emulator). */
    public static void setIdleItemEventListener(IdleEventListener listener) {
        eventListener = listener;
    }

    /**
     * Asks the idle screen to show the given item. Returns false on the emulator, which has no
     * idle screen.
     */
    public static boolean setCurrentIdleItem(IdleItem item) {
        return false;
    }

    /**
     * Sets the listener for this item's commands. Commands reaching the item through the normal
     * LCDUI item command mechanism are passed on to it.
     */
    public void setIdleItemCommandListener(IdleItemCommandListener listener) {
        this.commandListener = listener;
        if (listener == null) {
            setItemCommandListener(null);
        } else {
            setItemCommandListener(new ItemCommandListener() {
                public void commandAction(Command c, Item item) {
                    final IdleItemCommandListener l = commandListener;
                    if (l != null) {
                        l.commandAction(c, IdleItem.this);
                    }
                }
            });
        }
    }
}

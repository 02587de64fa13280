/*
 * Stand-in for the phone maker's (Nokia) API com.nokia.mid.ui.IdleItem, written from the project's
 * callers. It does the plain thing on MicroEmulator: the emulator has no active idle screen, so
 * no idle events come and an item cannot be made current there.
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

    protected IdleItem(String label) {
        super(label);
    }

    /** Sets the listener for idle screen events; the emulator sends none. */
    public static void setIdleItemEventListener(IdleEventListener listener) {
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
    public void setIdleItemCommandListener(final IdleItemCommandListener listener) {
        setItemCommandListener(new ItemCommandListener() {
            public void commandAction(Command c, Item item) {
                listener.commandAction(c, IdleItem.this);
            }
        });
    }
}

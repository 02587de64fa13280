/*
 * Stand-in for the phone maker's (Nokia) API com.nokia.mid.ui.IdleItemCommandListener, written
 * from the project's callers.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Command;

public interface IdleItemCommandListener {

    /** Called when a command attached to an idle item is invoked. */
    void commandAction(Command c, IdleItem item);
}

/*
 * Stand-in for the phone maker's (Nokia) API com.nokia.mid.ui.IdleEventListener, written from the
 * project's callers. The idle screen stand-in (IdleItem) tells it that the idle screen is showing.
 */
package com.nokia.mid.ui;

public interface IdleEventListener {

    /** Called with an idle screen event; 0 says the idle screen is showing. */
    void eventAction(int event);
}

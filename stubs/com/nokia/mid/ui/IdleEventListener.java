/*
 * Stand-in for the phone maker's (Nokia) API com.nokia.mid.ui.IdleEventListener, written from the
 * project's callers. On MicroEmulator there is no active idle screen, so no events are delivered.
 */
package com.nokia.mid.ui;

public interface IdleEventListener {
}

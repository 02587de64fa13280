/*
 * Stand-in for the phone maker's (Nokia) API com.nokia.mid.s40.io.LocalMessageProtocolConnection,
 * written from the project's callers: the connection Connector.open("localmsg://...") returns for
 * talking to the phone's local services. Only the type is defined here; the protocol handler
 * that implements it is separate.
 */
package com.nokia.mid.s40.io;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface LocalMessageProtocolConnection extends Connection {

    /** Sends one message made of length bytes of data starting at offset. */
    void send(byte[] data, int offset, int length) throws IOException;

    /** Blocks until a message arrives, copies it into buffer and returns its length in bytes. */
    int receive(byte[] buffer) throws IOException;
}

package com.melreno.marja.client.models;

import com.melreno.j2me.common.storage.SerialisedModel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import unnamed.Translations;
import unnamed.Log;

/**
 * A model for storing the content of a message body
 */
public class MessageContentStorage extends SerialisedModel {

    private int messageLength;
    private byte[] messageBody;

    /**
     * A negative stored length makes the array allocation throw, which is not caught here.
     */
    protected final void readFields(DataInputStream di, short version) throws IOException {
        messageLength = di.readInt();
        try {
            messageBody = new byte[messageLength];
            // A single read call may return fewer than messageLength bytes, in which case the rest
            // of the array stays zero.
            di.read(messageBody, 0, messageLength);
            // Check that the body can be decoded as UTF-8
            new String(messageBody, "UTF8");
        } catch (UnsupportedEncodingException e) {
            Log.warn("Couldn't create UTF-8 String");
            // Attempt to recover by using platform's default encoding
            new String(messageBody);
        } catch (OutOfMemoryError e) {
            // On OutOfMemoryError the error is logged and swallowed, so messageBody may be left
            // null and a later write would fail on it.
            Log.error("Insufficient memory to create mesage body");
            Translations.getString(481);
            System.gc();
        }
    }

    /**
     * Writes the superclass data first, then the message body.
     * @see com.melreno.j2me.common.storage.SerialisedModel#write(java.io.DataOutputStream)
     */
    public final void write(DataOutputStream out) throws IOException {
        // The superclass data comes first, then the length, then the body bytes, which is the same
        // order readFields reads the length and body in.
        super.write(out);
        out.writeInt(messageLength);
        out.write(messageBody, 0, messageBody.length);
    }
}

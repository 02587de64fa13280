/*
 * Stand-in for the phone maker's (Nokia) API com.nokia.mid.s40.codec.DataDecoder, written from the
 * project's callers. It does the plain thing on MicroEmulator: it reads back the tagged binary
 * encoding written by DataEncoder (the format is described there).
 *
 * Values are read strictly in order. A read whose type does not match the next element, or that
 * meets the end of the enclosing container or of the data, throws IOException and consumes
 * nothing, so a caller can catch it and try something else (for example getEnd).
 */
package com.nokia.mid.s40.codec;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class DataDecoder {

    private final byte[] data;
    private final int end;
    private int pos;

    /** Decodes length bytes of data starting at offset; the codec is "Conv-BEB". */
    public DataDecoder(String codec, byte[] data, int offset, int length) {
        this.data = data;
        this.pos = offset;
        this.end = offset + length;
    }

    /** Enters a structure (14), list (15) or array (16). */
    public void getStart(int type) throws IOException {
        pos = valueStart(type);
    }

    /** Leaves the innermost container, which must have the given type and have no items left. */
    public void getEnd(int type) throws IOException {
        if (pos >= end) {
            throw new IOException("End of data, no end of type " + type);
        }
        if ((data[pos] & 0xFF) != DataEncoder.END) {
            throw new IOException("Items remain before the end of type " + type);
        }
        final int t = data[pos + 1] & 0xFF;
        if (t != type) {
            throw new IOException("Expected end of type " + type + ", found end of type " + t);
        }
        pos += 2;
    }

    /** Reads a string value of the given type (10 to 13). */
    public String getString(int type) throws IOException {
        int p = valueStart(type);
        final int len = readInt(p);
        p += 4;
        final String s = utf8(p, len);
        pos = p + len;
        return s;
    }

    /** Reads an integer value of the given type (1 to 7). */
    public long getInteger(int type) throws IOException {
        final int p = valueStart(type);
        final long v = readLong(p);
        pos = p + 8;
        return v;
    }

    /** Reads a boolean value (type 0). */
    public boolean getBoolean() throws IOException {
        final int p = valueStart(0);
        final boolean v = data[p] != 0;
        pos = p + 1;
        return v;
    }

    /** Reads a floating point value of the given type (8 or 9). */
    public double getFloat(int type) throws IOException {
        final int p = valueStart(type);
        final double v = Double.longBitsToDouble(readLong(p));
        pos = p + 8;
        return v;
    }

    /** Returns the name of the next item without consuming it. */
    public String getName() throws IOException {
        checkItem();
        return utf8(pos + 3, readU16(pos + 1));
    }

    /** Returns the type of the next item without consuming it. */
    public int getType() throws IOException {
        checkItem();
        return data[pos] & 0xFF;
    }

    /** Whether the current container (or the data) has another item before its end. */
    public boolean listHasMoreItems() {
        return pos < end && (data[pos] & 0xFF) != DataEncoder.END;
    }

    /** Throws unless an item (not an end marker) is next. */
    private void checkItem() throws IOException {
        if (pos >= end) {
            throw new IOException("End of data");
        }
        if ((data[pos] & 0xFF) == DataEncoder.END) {
            throw new IOException("End of container reached");
        }
    }

    /**
     * Checks that the next item has the given type and returns the position of its payload,
     * without consuming anything.
     */
    private int valueStart(int type) throws IOException {
        checkItem();
        final int t = data[pos] & 0xFF;
        if (t != type) {
            throw new IOException("Expected type " + type + ", found type " + t);
        }
        return pos + 3 + readU16(pos + 1);
    }

    private int readU16(int p) {
        return ((data[p] & 0xFF) << 8) | (data[p + 1] & 0xFF);
    }

    private int readInt(int p) {
        return ((data[p] & 0xFF) << 24) | ((data[p + 1] & 0xFF) << 16)
                | ((data[p + 2] & 0xFF) << 8) | (data[p + 3] & 0xFF);
    }

    private long readLong(int p) {
        return ((long) readInt(p) << 32) | (readInt(p + 4) & 0xFFFFFFFFL);
    }

    private String utf8(int p, int len) throws IOException {
        try {
            return new String(data, p, len, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IOException("UTF-8 not supported");
        }
    }
}

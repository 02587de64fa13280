/*
 * Stand-in for the phone maker's (Nokia) API com.nokia.mid.s40.codec.DataEncoder, written from the
 * project's callers. It does the plain thing on MicroEmulator: a small tagged, big-endian binary
 * encoding that DataDecoder reads back. It is not byte-compatible with the phone's own encoding;
 * it only has to round-trip between these two classes.
 *
 * Encoding ("Conv-BEB"): a sequence of elements.
 *   element   = tag:u8 nameLength:u16 name:UTF-8 payload
 *   tag 0          boolean  payload = u8 (0 or 1)
 *   tags 1..7      integer  payload = s64
 *   tags 8..9      float    payload = IEEE 754 double bits, s64
 *   tags 10..13    string   payload = byteLength:s32 UTF-8 bytes
 *   tags 14..16    start of a structure / list / array; payload is empty, the children follow
 *   end marker     0xFF containerTag:u8 (no name, no payload)
 */
package com.nokia.mid.s40.codec;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class DataEncoder {

    /** Tag of the end marker of a structure, list or array. */
    static final int END = 0xFF;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** The codec is "Conv-BEB", the only one the callers use. */
    public DataEncoder(String codec) {
    }

    /** Opens a structure (14), list (15) or array (16). */
    public void putStart(int type, String name) {
        writeHeader(type, name);
    }

    /** Closes the innermost open container. */
    public void putEnd(int type, String name) {
        out.write(END);
        out.write(type);
    }

    /** Writes a string value (types 10 to 13); null is written as the empty string. */
    public void put(int type, String name, String value) {
        writeHeader(type, name);
        final byte[] bytes = utf8(value == null ? "" : value);
        writeInt(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    /** Writes an integer value (types 1 to 7). */
    public void put(int type, String name, long value) {
        writeHeader(type, name);
        writeLong(value);
    }

    /** Writes a boolean value (type 0). */
    public void put(int type, String name, boolean value) {
        writeHeader(type, name);
        out.write(value ? 1 : 0);
    }

    /** Returns the encoded message. */
    public byte[] getData() {
        return out.toByteArray();
    }

    static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 not supported");
        }
    }

    private void writeHeader(int type, String name) {
        final byte[] n = utf8(name == null ? "" : name);
        out.write(type);
        out.write((n.length >>> 8) & 0xFF);
        out.write(n.length & 0xFF);
        out.write(n, 0, n.length);
    }

    private void writeInt(int v) {
        out.write((v >>> 24) & 0xFF);
        out.write((v >>> 16) & 0xFF);
        out.write((v >>> 8) & 0xFF);
        out.write(v & 0xFF);
    }

    private void writeLong(long v) {
        writeInt((int) (v >>> 32));
        writeInt((int) v);
    }
}

/*
 * Turns objects into tagged bytes for the stores and back again. writeObject writes one tag byte
 * and then the value's data, recursing into Vector and Hashtable elements. readObject switches on
 * that tag to rebuild the value, so every read must follow the fields in the order the write
 * produced them. Own types are stored as their class name and rebuilt by reflection;
 * BinaryStreamable ones also carry VERSION. encrypt and decrypt wrap a serialized array in a
 * one-byte flag that says whether ByteCipher was applied, and decode and toStream read such a
 * wrapped array back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Object codec for the stores: each value is written as a type tag and its data; own types carry
 * their class name, versioned ones also the storage version they were written with.
 */
public final class Serializer {

    /**
     * Written after the class name of every BinaryStreamable. readObject passes the number found
     * in the data to readFields, so a reader gets the version the bytes were written with, not the
     * current constant.
     */
    public static final int VERSION = 11044;

    /**
     * Tag bytes: stored data keeps its meaning only while these values stay unchanged, because
     * readObject maps each byte straight back to a type.
     */
    private static final byte NULL = 0;
    private static final byte STRING = 1;
    private static final byte INTEGER = 2;
    private static final byte LONG = 3;
    private static final byte BOOLEAN = 4;
    private static final byte BYTE = 5;
    private static final byte BYTES = 6;
    private static final byte VECTOR = 7;
    private static final byte HASHTABLE = 8;
    private static final byte VERSIONED = 9;
    private static final byte PERSISTABLE = 10;
    private static final byte DATE = 11;

    public static byte[] serialize(Object o) throws SerializationException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeObject(o, new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    public static Object deserialize(byte[] data) throws SerializationException {
        return readObject(new DataInputStream(new ByteArrayInputStream(data)));
    }

    /**
     * The instanceof order decides the tag: a class that is both BinaryStreamable and Persistable
     * is written as VERSIONED. Types not listed, such as Short or Character, end in a
     * SerializationException. An IOException, including writeUTF's refusal of a string whose
     * encoding exceeds 65535 bytes, becomes a SerializationException that carries only its text.
     */
    public static void writeObject(Object o, DataOutputStream out) throws SerializationException {
        try {
            if (o == null) {
                out.writeByte(NULL);
            } else if (o instanceof String) {
                out.writeByte(STRING);
                out.writeUTF((String) o);
            } else if (o instanceof Integer) {
                out.writeByte(INTEGER);
                out.writeInt(((Integer) o).intValue());
            } else if (o instanceof Long) {
                out.writeByte(LONG);
                out.writeLong(((Long) o).longValue());
            } else if (o instanceof Boolean) {
                out.writeByte(BOOLEAN);
                out.writeBoolean(((Boolean) o).booleanValue());
            } else if (o instanceof Byte) {
                out.writeByte(BYTE);
                out.writeByte(((Byte) o).byteValue());
            } else if (o instanceof byte[]) {
                byte[] b = (byte[]) o;
                out.writeByte(BYTES);
                // The length goes first so readObject can size the array; for example {1,2} is
                // written as tag 6, int 2, then the bytes 1 and 2.
                out.writeInt(b.length);
                out.write(b);
            } else if (o instanceof Date) {
                out.writeByte(DATE);
                out.writeLong(((Date) o).getTime());
            } else if (o instanceof Vector) {
                out.writeByte(VECTOR);
                writeVector((Vector) o, out);
            } else if (o instanceof Hashtable) {
                Hashtable table = (Hashtable) o;
                out.writeByte(HASHTABLE);
                // The entry count comes first, then each key and value as a full tagged object, so
                // nested tables and vectors recurse.
                out.writeInt(table.size());
                for (Enumeration e = table.keys(); e.hasMoreElements();) {
                    Object key = e.nextElement();
                    writeObject(key, out);
                    writeObject(table.get(key), out);
                }
            } else if (o instanceof BinaryStreamable) {
                out.writeByte(VERSIONED);
                // The class name lets readObject rebuild the object with Class.newInstance, which
                // needs a public no-argument constructor.
                out.writeUTF(o.getClass().getName());
                out.writeInt(VERSION);
                ((BinaryStreamable) o).writeFields(out);
            } else if (o instanceof Persistable) {
                out.writeByte(PERSISTABLE);
                out.writeUTF(o.getClass().getName());
                ((Persistable) o).write(out);
            } else {
                throw new SerializationException("Cannot serialize " + o.getClass().getName());
            }
        } catch (IOException e) {
            throw new SerializationException(e.toString());
        }
    }

    /**
     * Reads one value. An unknown tag or a truncated stream ends in a SerializationException,
     * while a value of the wrong class surfaces later as a ClassCastException at the caller's
     * cast.
     */
    public static Object readObject(DataInputStream in) throws SerializationException {
        try {
            byte tag = in.readByte();
            switch (tag) {
            case NULL:
                return null;
            case STRING:
                return in.readUTF();
            case INTEGER:
                return new Integer(in.readInt());
            case LONG:
                return new Long(in.readLong());
            case BOOLEAN:
                return new Boolean(in.readBoolean());
            case BYTE:
                return new Byte(in.readByte());
            case BYTES:
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                return b;
            case DATE:
                return new Date(in.readLong());
            case VECTOR:
                return readVector(in);
            case HASHTABLE:
                Hashtable table = new Hashtable();
                // Reads key then value for each entry, the same order writeObject used; a count of
                // zero or less gives an empty table.
                for (int n = in.readInt(); n > 0; n--) {
                    Object key = readObject(in);
                    table.put(key, readObject(in));
                }
                return table;
            case VERSIONED:
                BinaryStreamable versioned = (BinaryStreamable) newInstance(in.readUTF());
                // The version is read after the class name, matching the order in which
                // writeObject wrote them.
                versioned.readFields(in, in.readInt());
                return versioned;
            case PERSISTABLE:
                Persistable persistable = (Persistable) newInstance(in.readUTF());
                persistable.read(in);
                return persistable;
            default:
                throw new SerializationException("Unknown type tag " + tag);
            }
        } catch (IOException e) {
            throw new SerializationException(e.toString());
        }
    }

    /**
     * Every failure here, from an unknown class to a missing no-argument constructor, is reported
     * together with the class name.
     */
    private static Object newInstance(String className) throws SerializationException {
        try {
            return Class.forName(className).newInstance();
        } catch (Exception e) {
            throw new SerializationException("Cannot create " + className + ": " + e.toString());
        }
    }

    /**
     * Writes the count first, then each element tagged, so one vector may mix types and nest.
     */
    public static void writeVector(Vector v, DataOutputStream out) throws SerializationException {
        try {
            out.writeInt(v.size());
        } catch (IOException e) {
            throw new SerializationException(e.toString());
        }
        for (int i = 0; i < v.size(); i++) {
            writeObject(v.elementAt(i), out);
        }
    }

    /**
     * Reads the untagged form that writeVector writes. Callers must already know that a vector
     * comes next, since no VECTOR tag is read here.
     */
    public static Vector readVector(DataInputStream in) throws SerializationException {
        int n;
        try {
            n = in.readInt();
        } catch (IOException e) {
            throw new SerializationException(e.toString());
        }
        Vector v = new Vector();
        for (; n > 0; n--) {
            v.addElement(readObject(in));
        }
        return v;
    }

    /**
     * Expects a tagged value; any other type than Hashtable fails the cast with a
     * ClassCastException.
     */
    public static Hashtable readHashtable(DataInputStream in) throws SerializationException {
        return (Hashtable) readObject(in);
    }

    /** Prefixes the data with a flag byte and encrypts it when asked. */
    public static byte[] encrypt(byte[] data, boolean encrypt) throws CryptoException {
        byte[] body = data;
        if (encrypt) {
            try {
                body = ByteCipher.encrypt(data);
            } catch (IOException e) {
                throw new CryptoException(e.toString());
            }
        }
        // Adds one byte for the flag; for example {7,8} left unencrypted becomes {0,7,8}.
        byte[] out = new byte[body.length + 1];
        out[0] = (byte) (encrypt ? 1 : 0);
        System.arraycopy(body, 0, out, 1, body.length);
        return out;
    }

    /** Reverses encrypt, following the flag byte. */
    public static byte[] decrypt(byte[] data) throws CryptoException {
        if (data == null || data.length == 0) {
            throw new CryptoException("No data to decrypt");
        }
        // Only flag 1 decrypts. Any other first byte is treated as plain and simply dropped, so a
        // one-byte array gives an empty result.
        if (data[0] == 1) {
            try {
                return ByteCipher.decrypt(data, 1, data.length - 1);
            } catch (IOException e) {
                throw new CryptoException(e.toString());
            }
        }
        byte[] out = new byte[data.length - 1];
        System.arraycopy(data, 1, out, 0, out.length);
        return out;
    }

    /** Reads back, from the whole stream, what encrypt(serialize(o), flag) wrote. */
    public static Object decode(InputStream in) throws IOException, SerializationException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Collects the whole stream before parsing, because the flag and the cipher work on the
        // full array; reading stops once read returns 0 or less.
        for (int n; (n = in.read(buffer)) > 0;) {
            data.write(buffer, 0, n);
        }
        try {
            // A CryptoException is rethrown as a SerializationException, so callers handle a
            // single exception type for bad data.
            return readObject(toStream(data.toByteArray()));
        } catch (CryptoException e) {
            throw new SerializationException(e.toString());
        }
    }

    /** A stream over the decrypted data. */
    public static DataInputStream toStream(byte[] data) throws CryptoException {
        return new DataInputStream(new ByteArrayInputStream(decrypt(data)));
    }
}

/*
 * Wraps a byte array as a key that compares bytewise and copies itself. It can also encode itself
 * against another key as a shared-prefix count followed by its remaining bytes.
 */
package unnamed;

public final class ByteKey implements Fragment {
    private byte[] data;

    public ByteKey() {
    }

    /**
     * Keeps the given array itself, so later changes to that array show in the key.
     */
    public ByteKey(byte[] data) {
        this.data = data;
    }

    public ByteKey(String value) {
        this.data = value.getBytes();
    }

    public final String asString() {
        return new String(data);
    }

    /**
     * Compares signed bytes up to the shorter length, then by length, so "ab" against "abc" gives
     * 2 - 3 = -1.
     */
    public final int compareTo(Fragment other) {
        final int l1 = data.length;
        int l2 = other.length();
        int literact = 0;
        int other_ptr = 0;
        int i = Math.min(l1, l2);
        while (i-- != 0) {
            byte b1 = data[literact++];
            byte b2 = other.toBytes()[other_ptr++];
            if (b1 != b2) {
                return b1 - b2;
            }
        }
        return l1 - l2;
    }
    /**
     * Example: this "abcd" against other "abxy" shares 2 bytes, giving the three bytes {2, 'c',
     * 'd'}; LeafPage.read rebuilds the full key from this form.
     */
    public final Fragment concat(Fragment other) {
        final ByteKey value = this;
        int length = other.length();
        int j = Math.min(length, value.data.length);
        int i = 0;
        {for (; i < j && other.toBytes()[i] == value.data[i]; i++) {
                ;
            }
        }
        final ByteKey rope = new ByteKey(new byte[value.data.length - i +1]);
        rope.data[0] = (byte) i;
        System.arraycopy(value.data, i, rope.data, 1, value.data.length - i);
        return rope;
    }

    public final byte[] toBytes() {
        return data;
    }

    public final int length() {
        return data.length;
    }

    public final String toString() {
        return new String(data);
    }

    public final Object copy() {
        if (this.data == null) return new ByteKey();
        byte[] newValue = new byte[data.length];
        int j = data.length;
        for (int i = 0; i < j; i++) {
            newValue[i] = data[i];
        }
        return new ByteKey(newValue);
    }
}

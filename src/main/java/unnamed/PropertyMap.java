/*
 * Holds a style: a label, a size, a sprite item, a tile item and a sparse property set kept in two
 * parallel arrays, short keys and object values, searched by linear scan. put overwrites a
 * matching key or appends a pair, growing both arrays by one, while the typed getters cast
 * whatever is stored under a key. Keys -14 to -16 give the style, size and face passed to
 * Font.getFont, -17 the color, and other negative keys the size specs read by the padding, margin
 * and spacing getters. copyFrom merges two maps through an IntHashtable2 filled by fillMap, and
 * read and write persist everything but the label and the cached font.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

public class PropertyMap implements Persistable {

    public static final Boolean TRUE = Boolean.TRUE;
    public static final Boolean FALSE = Boolean.FALSE;

    // Fields
    public transient String label;
    /**
     * Released by reset together with tileSet; both copy constructors share the same instance
     * rather than copying it.
     */
    public OwnedItem spriteSet;
    public BoundedItem tileSet;
    public int size;

    // Pairs stored in parallel arrays (keys of 2 bytes each)
    private short[] keys;
    /**
     * Parallel to keys: values[i] belongs to keys[i], both arrays have the same length, and both
     * are null while the map is empty. A value may be null, and copyFrom drops such entries.
     */
    private Object[] values;

    // Cached font reference
    private Font cachedFont;

    // --- Constructors ---

    public PropertyMap() {
        // Empty map: no label, size 20, no items and null arrays, so the first put allocates them.
        this(null, 20, null, null, null, null);
    }

    // Copy constructor; a nested map under key 1 is copied as well (stored back into the source)
    public PropertyMap(PropertyMap source) {
        // Only the two arrays are new; the label, items and every stored value are shared with
        // source, and a later put on one map leaves the other's arrays alone.
        this.label = source.label;
        this.size = source.size;
        this.spriteSet = source.spriteSet;
        this.tileSet = source.tileSet;
        short[] sourceKeys = source.keys;
        Object[] sourceValues = source.values;
        if (sourceKeys != null) {
            this.keys = new short[sourceKeys.length];
            System.arraycopy(sourceKeys, 0, this.keys, 0, sourceKeys.length);
            this.values = new Object[sourceValues.length];
            System.arraycopy(sourceValues, 0, this.values, 0, sourceValues.length);
        }
        PropertyMap source0;
        // The cast requires key 1 to hold a PropertyMap or nothing. Because the arrays were copied
        // above, the new map keeps the nested map the source had, while the source receives the
        // fresh copy.
        if ((source0 = (PropertyMap) source.getObject(1)) != null) {
            source.put(1, new PropertyMap(source0));
        }
    }

    // Merges the source's entries with this map's; entries of this map win on equal keys
    public final void copyFrom(PropertyMap source2) {
        // These scalar fields are replaced outright from source2; only the entries are merged.
        this.label = source2.label;
        this.size = source2.size;
        this.spriteSet = source2.spriteSet;
        this.tileSet = source2.tileSet;
        PropertyMap propMap = this;

        // Filling from source2 first and this map second lets fillMap's replace-on-equal-key rule
        // keep this map's value: with source2 holding -17 to A and -2 to B and this map holding
        // -17 to C, the result maps -17 to C and -2 to B.
        IntHashtable2 hash = new IntHashtable2();
        fillMap(hash, source2);
        fillMap(hash, propMap);
        // Sized by the table's count, the number of distinct keys with non-null values, so
        // null-valued entries of either map vanish here.
        int[] keys = new int[hash.count];
        int count = 0;
        // Keys are gathered bucket by bucket along each chain, so their order follows the hash
        // layout, not either map's insertion order.
        for (int i = 0; i < hash.buckets.length; i++) {
            for (HashEntry e = hash.buckets[i]; e != null; e = e.next) {
                keys[count++] = e.key;
            }
        }

        Object[] values = hash.values();
        this.keys = new short[keys.length];
        this.values = new Object[keys.length];

        for (int i = 0; i < keys.length; i++) {
            // Narrowing back to short loses nothing, since every key came from a short array.
            this.keys[i] = (short) keys[i];
            this.values[i] = values[i];
            System.out.println(values[i]);
        }
    }

    // Puts every non-null entry of properties into target
    private static void fillMap(IntHashtable2 target, PropertyMap properties) {

        short[] keys = properties.keys;
        Object[] values = properties.values;

        if (keys == null || values == null) return;

        for (int i = 0; i < keys.length; i++) {
            // Null values are skipped, so they never reach the table.
            if (values[i] == null) continue;
            int key = keys[i];
            Object value = values[i];
            int hShift = key;

            if (value == null) {
                throw new IllegalArgumentException(new StringBuffer("HashMap cannot accept null key [").append(hShift).append("] or value [").append(value).append("].").toString());
            }

            // Grows when the fill ratio in percent exceeds loadFactor, checked before each insert:
            // 13 entries in 16 buckets give 13*100/16 = 81, which triggers grow with a loadFactor
            // of 75.
            if (target.count * 100 / target.buckets.length > target.loadFactor) {
                target.grow();
            }

            int index;
            // Masking with 0x7fffffff clears the sign bit so negative keys get a non-negative
            // index: key -17 becomes 2147483631, which lands in bucket 15 of 16 by mask, or bucket
            // 1 of 10 by modulo.
            if (target.isPowerOfTwo) {
                index = hShift & 0x7fffffff & target.buckets.length - 1;
            } else {
                index = (hShift & 0x7fffffff) % target.buckets.length;
            }

            HashEntry e;
            // An equal key gets the new value in place and count stays put; otherwise prev ends on
            // the chain's last node.
            if ((e = target.buckets[index]) != null) {
                Object oldValue = null;
                HashEntry prev = null;
                do {
                    if (e.key == hShift) {
                        oldValue = e.value;
                        e.value = value;
                        break;
                    }
                    prev = e;
                } while ((e = e.next) != null);

                // e is null only when the walk ran past the tail without a match, so the pair is
                // appended and counted.
                if (e == null) {
                    prev.next = new HashEntry(hShift, value);
                    target.count++;
                }

            } else {
                HashEntry n = new HashEntry(hShift, value);
                target.buckets[index] = n;
                target.count++;
            }
        }
    }

    /**
     * Stores the given arrays themselves, so the caller must pass them with equal lengths or both
     * null, and a put on an existing key shows through every holder of the same arrays.
     */
    public PropertyMap(String label, int size, OwnedItem spriteSet,
                       BoundedItem tileSet, short[] keys, Object[] values) {
        this.label = label;
        this.size = size;
        this.spriteSet = spriteSet;
        this.tileSet = tileSet;
        this.keys = keys;
        this.values = values;
    }

    /**
     * Returns a map with freshly copied arrays so puts on either map stay separate; label, size,
     * items and the stored values are shared.
     */
    public final PropertyMap copy(boolean deep) {
        PropertyMap copy = null;
        short[] origKeys = keys;
        Object[] origVals = values;
        short[] newKeys = origKeys;
        Object[] newVals = origVals;

        if (origKeys != null) {
            newKeys = new short[origKeys.length];
            System.arraycopy(origKeys, 0, newKeys, 0, origKeys.length);
            newVals = new Object[origVals.length];
            System.arraycopy(origVals, 0, newVals, 0, origVals.length);
        }

        return new PropertyMap(label, size, spriteSet, tileSet, newKeys, newVals);
    }

    // --- Lookup methods ---

    public final String getString(int key) {
        // The first matching key decides; the result is null when the key is absent or its value
        // is null.
        if (keys == null) return null;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == key) {
                Object v = values[i];
                return (v != null) ? v.toString() : null;
            }
        }
        return null;
    }

    public final Object getObject(int key) {
        if (keys == null) return null;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == key) {
                return values[i];
            }
        }
        return null;
    }

    public final Integer getInteger(int key) {
        if (keys == null) return null;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == key) {
                Object val = values[i];
                // A ColorSource is converted with toInteger; any other non-Integer value makes the
                // cast throw ClassCastException.
                if (val instanceof ColorSource) {
                    return ((ColorSource) val).toInteger();
                }
                return (Integer) val;
            }
        }
        return null;
    }

    /**
     * Returns the ColorSource stored under key -17, or null.
     * The argument is not used; the lookup always uses key -17.
     */
    public final ColorSource getColorEntry(int key) {
        if (keys == null) return null;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == (short) -17) {
                return (ColorSource) values[i];
            }
        }
        return null;
    }

    public final Boolean getBoolean(int key) {
        if (keys == null) return null;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == key) {
                return (Boolean) values[i];
            }
        }
        return null;
    }

    // --- Reset / cleanup ---

    public final void reset() {
        // Only the two items are released; the entries remain, and both item fields still point at
        // the released instances.
        if (spriteSet != null) {
            spriteSet.onRemoved();
        }
        if (tileSet != null) {
            tileSet.onRemoved();
        }
    }

    // --- Color / Font resolution ---

    public final int getColor() {
        // Yields 0 when no color entry exists.
        PropertyMap propertyMap = this;
        ColorSource res = getColorEntry(-17); // 0xFFEF = -17
        return (res != null) ? res.getColor() : 0;
    }

    public final Font getFont() {
        // Built once and cached. While none of keys -14, -15 or -16 is set, the cache stays null,
        // null is returned and the build repeats on each call; put does not clear the cache, so
        // font keys changed after the first build have no effect.
        if (cachedFont == null) {
            PropertyMap propertyMap = this;
            int i = Font.STYLE_PLAIN;
            int j = Font.SIZE_MEDIUM;
            SizeSpec sizeSpec = null;
            boolean flag1 = false;
            Integer integer = propertyMap.getInteger(-14);
            if (integer != null) {
                i = integer.intValue();
                flag1 = true;
            }

            // A SizeSpec under -15 wins; only when the value isn't one is the same key read as an
            // integer size constant.
            Object obj = propertyMap.getObject(-15);
            if (obj instanceof SizeSpec) {
                sizeSpec = (SizeSpec) obj;
                flag1 = true;
            } else {
                integer = propertyMap.getInteger(-15);
                if (integer != null) {
                    j = integer.intValue();
                    flag1 = true;
                }
            }

            int k = Font.FACE_SYSTEM;
            integer = propertyMap.getInteger(-16);
            if (integer != null) {
                k = integer.intValue();
                flag1 = true;
            }

            if (flag1) {

                if (sizeSpec != null) {

                    // Resolved against 100, a result below 100 picks small, exactly 100 medium,
                    // above 100 large; a spec resolving to 80 picks small.
                    if (sizeSpec.isPercent()) {
                        if (sizeSpec.resolveAgainst(100) < 100) {
                            j = Font.SIZE_SMALL;

                        } else if (sizeSpec.resolveAgainst(100) == 100) {
                            j = Font.SIZE_MEDIUM;

                        } else {
                            j = Font.SIZE_LARGE;
                        }
                    } else {
                        // Pick the font size whose height is closest to the requested height
                        int k1 = sizeSpec.resolveAgainst(100);

                        // With heights 12, 16 and 20 for small, medium and large, a target of 13
                        // picks small (1 beats 3), while 18 keeps medium because large's distance
                        // of 2 is not less than medium's 2; ties stay on medium.
                        Font font = Font.getFont(k, i, Font.SIZE_MEDIUM);
                        int l1;
                        int i2;
                        if ((i2 = Math.abs(font.getHeight() - k1)) > (l1 = Math.abs(Font.getFont(k, i, Font.SIZE_SMALL).getHeight() - k1))) {
                            j = Font.SIZE_SMALL;

                        } else if ((l1 = Math.abs(Font.getFont(k, i, Font.SIZE_LARGE).getHeight() - k1)) < i2) {
                            j = Font.SIZE_LARGE;

                        }
                    }

                    cachedFont = Font.getFont(k, i, j);
                } else {
                    cachedFont = Font.getFont(k, i, j);
                }
            }
        }
        return cachedFont;
    }

    // --- Putter (add or update) ---

    public final void put(int key, Object value) {
        // First pair: both arrays are created with a single slot.
        if (keys == null) {
            keys = new short[]{(short) key};
            values = new Object[]{value};
            return;
        }

        for (int i = 0; i < keys.length; i++) {
            // Overwriting in place also changes any map that shares these arrays.
            if (keys[i] == key) {
                values[i] = value;
                return;
            }
        }

        // Expand arrays
        short[] newKeys = new short[keys.length + 1];
        // Each new key copies both arrays and lands at the end. The key is narrowed to short, so
        // only keys from -32768 to 32767 are found again by the getters, which compare against the
        // int argument.
        System.arraycopy(keys, 0, newKeys, 0, keys.length);
        newKeys[keys.length] = (short) key;
        Object[] newValues = new Object[keys.length + 1];
        System.arraycopy(values, 0, newValues, 0, keys.length);
        newValues[keys.length] = value;

        keys = newKeys;
        values = newValues;
    }

    // Resolves spec, falling back to the one stored under key 32743; 0 if there is none
    private int measure(SizeSpec spec, int dimension) {
        if (spec == null) {
            PropertyMap propertyMap = this;
            spec = (SizeSpec) getObject(32743); // 0x7FE7
        }
        return (spec != null) ? spec.resolveAgainst(dimension) : 0;
    }

    // Resolves spec, falling back to the one stored under key -6; 1 if there is none
    private int measureMin(SizeSpec spec, int dimension) {
        if (spec == null) {
            PropertyMap propertyMap = this;
            spec = (SizeSpec) getObject(-6); // 0xFFFA = -6
        }
        return (spec != null) ? spec.resolveAgainst(dimension) : 1;
    }

    public final int getPaddingLeft(int dimension) {
        PropertyMap propertyMap = this;
        // Key -2 here, and -3, -4 and -5 in the three getters below; with only key 32743 set to a
        // spec that resolves to 4, all four return 4, and with neither set they return 0. Each
        // stored value must be a SizeSpec or the cast throws.
        return measure((SizeSpec) propertyMap.getObject(-2), dimension);
    }

    public final int getPaddingTop(int dimension) {
        PropertyMap propertyMap = this;
        return measure((SizeSpec) propertyMap.getObject(-3), dimension);
    }

    public final int getPaddingRight(int dimension) {
        PropertyMap propertyMap = this;
        return measure((SizeSpec) propertyMap.getObject(-4), dimension);
    }

    public final int getPaddingBottom(int dimension) {
        PropertyMap propertyMap = this;
        return measure((SizeSpec) propertyMap.getObject(-5), dimension);
    }

    public final int getMarginLeft(int dimension) {
        PropertyMap propertyMap = this;
        // Margins read keys -7 to -10 and fall back to key -6, then to 1, so a map without these
        // keys reports 1 on each side.
        return measureMin((SizeSpec) propertyMap.getObject(-7), dimension);
    }

    public final int getMarginTop(int dimension) {
        PropertyMap propertyMap = this;
        return measureMin((SizeSpec) propertyMap.getObject(-8), dimension);
    }

    public final int getMarginRight(int dimension) {
        PropertyMap propertyMap = this;
        return measureMin((SizeSpec) propertyMap.getObject(-9), dimension);
    }

    public final int getMarginBottom(int dimension) {
        PropertyMap propertyMap = this;
        return measureMin((SizeSpec) propertyMap.getObject(-10), dimension);
    }

    public final int getSpacingLeft(int dimension) {
        PropertyMap propertyMap = this;
        // Spacing has only left and top, keys -11 and -12, sharing the margin fallback through key
        // -6 and the default of 1.
        return measureMin((SizeSpec) propertyMap.getObject(-11), dimension);
    }

    public final int getSpacingTop(int dimension) {
        PropertyMap propertyMap = this;
        return measureMin((SizeSpec) propertyMap.getObject(-12), dimension);
    }

    // --- Persistence ---

    public final void read(DataInputStream in) throws IOException {
        // Reads fields in the order write emits them; label is not stored and cachedFont is not
        // cleared, so a font cached before read outlives it.
        spriteSet = (OwnedItem) ObjectSerializer.read(in);
        tileSet = (BoundedItem) ObjectSerializer.read(in);
        size = in.readInt();
        keys = (short[]) ObjectSerializer.read(in);
        values = (Object[]) ObjectSerializer.read(in);
    }

    public final void write(DataOutputStream out) throws IOException {
        ObjectSerializer.write(spriteSet, out);
        ObjectSerializer.write(tileSet, out);
        out.writeInt(size);
        // The arrays go through ObjectSerializer as whole objects, which read casts back to
        // short[] and Object[].
        ObjectSerializer.write(keys, out);
        ObjectSerializer.write(values, out);
    }
}

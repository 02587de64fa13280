/*
 * Reads fields from a stream written in some format version and returns a default for any field
 * the stream's version predates. Each call reads at most one value, so calls must follow the order
 * in which the fields were written.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class VersionedDataReader {
    private DataInputStream input;
    private int version;

    public VersionedDataReader(DataInputStream input, int version) {
        this.input = input;
        this.version = version;
    }

    /**
     * Reads an int when the reader's version is at least fromVersion; for version 3 and
     * fromVersion 4, nothing is read and defaultValue is returned.
     */
    public final int readVersionedInt(int defaultValue, int fromVersion, int toVersion)
            throws IOException {
        int val = defaultValue;
        if (version >= fromVersion && version < Integer.MAX_VALUE) {
            val = input.readInt();
        }
        return val;
    }

    public final long readVersionedLong(long defaultValue, int fromVersion, int toVersion)
            throws IOException {
        // Starts from defaultValue, so a version below fromVersion yields the default.
        long val = defaultValue;
        if (version >= fromVersion && version < Integer.MAX_VALUE) {
            val = input.readLong();
        }
        return val;
    }

    /**
     * Reads only when fromVersion <= version < toVersion; with fromVersion 2 and toVersion 5,
     * versions 2 to 4 read a value and version 5 gets defaultValue.
     */
    public final boolean readVersionedBoolean(boolean defaultValue, int fromVersion, int toVersion)
            throws IOException {
        boolean val = defaultValue;
        if (version >= fromVersion && version < toVersion) {
            val = input.readBoolean();
        }
        return val;
    }

}

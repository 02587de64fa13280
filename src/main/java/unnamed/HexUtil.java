package unnamed;

/** Dump of hex values for debugging */
public final class HexUtil {
    private static final char[] HEX_CHARS = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * Writes the bytes as hex into the buffer, replacing its contents.
     */
    public static void toHex(byte[] bytes, StringBuffer buf) {
        // Any earlier content is discarded, so one buffer can be reused for every record.
        buf.setLength(0);

        int value;
        int nibble;

        for (byte b : bytes) {
            value = b;

            // value is the sign-extended byte; masking before the shift keeps the nibble in 0–15.
            // For example, byte -1 gives "FF".
            nibble = (value & 0xf0) >> 4;
            buf.append(HEX_CHARS[nibble]);

            nibble = value & 0x0f;
            buf.append(HEX_CHARS[nibble]);
        }
    }

    /**
     * Dumps the record store to the trace log if tracing is enabled: first
     * basic stuff about the record store, such as number of records, size,
     * etc., then the contents of each record in hex.
     */
    public static void dumpRecordStore(RecordStoreWrapper rs) {
        int numRecords;
        StringBuffer buffer;

        // With no store or with tracing off, the store is never touched.
        if(rs == null) {
            return;
        } else if(!Log.isTraceEnabled()) {
            return;
        }
        try {

            Log.trace ("Start dump of RecordStore " + rs.getName());

            // Store/RecordStoreStats
            Log.trace("Last Modified: " + rs.getLastModified());
            numRecords = rs.getNumRecords();
            Log.trace("Records Count: " + numRecords);
            Log.trace("Bytes used: " + rs.getSize());
            Log.trace("Bytes available: " + rs.getSizeAvailable());

            buffer = new StringBuffer(1024);

            // Walks record IDs 1 through numRecords and fetches each by that ID.
            for (int i = 1; i <= numRecords; i++) {
                Log.trace ("Start dump of record " + i + " with size "
                        + rs.getRecordSize(i));
                toHex(rs.getRecord(i), buffer);
                Log.trace(buffer.toString());
                Log.trace ("End dump of record " + i);
            }

            Log.trace ("End dump of RecordStore "  + rs.getName());
        } catch (Throwable ex) {
            // Any Throwable, including an Error, is only logged, so dumping never propagates a
            // failure.
            Log.errorWithCause("Unexpected error in RMSDump::dump", ex);
        }
    }
}

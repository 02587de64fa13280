/*
 * Holds one queued change, made of a record id, an integer state, an optional data object and a
 * sequence number, and streams the id, state and sequence in binary form. Two records are equal
 * when their record ids are equal, which is how the change queue finds an existing entry for the
 * same record.
 */
package com.melreno.airsync.api;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.BinaryStreamable;

public class ChangeRecord implements BinaryStreamable {
    private String recordId;
    /**
     * Stays 3 until the constructor, setState or readFields sets it.
     */
    private int state = 3;
    private Object data;
    private int sequence;

    public ChangeRecord() {
    }

    public ChangeRecord(String id, int state, Object data, int sequence) {
        this.recordId = id;
        this.state = state;
        this.data = data;
        this.sequence = sequence;
    }

    public final int getSequence() {
        return sequence;
    }

    public final String getRecordId() {
        return recordId;
    }

    public final void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public final int getState() {
        return state;
    }

    public final void setState(int state) {
        this.state = state;
    }

    public final Object getData() {
        return data;
    }

    public final void setData(Object data) {
        this.data = data;
    }

    /**
     * Ignores state, data and sequence; only the record ids of the two records are compared.
     */
    public boolean equals(Object obj) {
        // obj must be of this class type
        if (!(obj instanceof ChangeRecord)) {
            return false;
        } else {
            ChangeRecord otherChange = (ChangeRecord) obj;
            return otherChange.recordId.equals(recordId);
        }
    }

    /**
     * Produces id|state|sequence|data, e.g. "A1|2|4|NoData" for a record with no data.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(recordId);
        sb.append("|");
        sb.append(state);
        sb.append("|");
        sb.append(sequence);
        sb.append("|");
        sb.append((data == null ? "NoData" : data.toString()));
        return sb.toString();
    }

    /**
     * Versions below 100 store the id as an int, so 7 becomes "7"; versions below 601 stop after
     * the state, leaving sequence as it was, 0 on a new record.
     */
    public final void readFields(DataInputStream input, int version) throws IOException {
        if (version < 100) {
            recordId = String.valueOf(input.readInt());
        } else {
            recordId = input.readUTF();
        }
        state = input.readInt();
        if (version < 601) {
            return;
        }

        sequence = input.readInt();
    }

    /**
     * Always writes the newest layout, a UTF id followed by state and sequence; data is not
     * written, so it is absent after reading back.
     */
    public final void writeFields(DataOutputStream output) throws IOException {
        output.writeUTF(recordId);
        output.writeInt(state);
        output.writeInt(sequence);
    }

}

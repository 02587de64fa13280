package com.melreno.airsync;

import com.melreno.j2me.common.storage.SerialisedModel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Class used to syncronise changes on the device to the server. Only attributes that
 * can be changed by the device should be modified.
 */
public class MailMessageUpdate extends SerialisedModel {
    public int serverId;

    /**
     * Null means the read state was not changed on the device, so only a presence flag is written
     * for it.
     */
    public Boolean read = null;

    /**
     * A value of -1 is kept for flags and folderId when unchanged, and is written out like any
     * other value.
     */
    public short flags = -1;

    public int folderId = -1;

    public MailMessageUpdate() {
        super();
    }

    /**
     * The field order here must match readFields exactly: serverId, a presence flag for read, the
     * read value only when present, flags, then folderId.
     */
    public final void write(DataOutputStream out) throws IOException{
        super.write(out);
        out.writeInt(serverId);

        // write read status if defined
        boolean hasReadFlag = read != null;
        out.writeBoolean(hasReadFlag);
        if (hasReadFlag) {
            out.writeBoolean(read.booleanValue());
        }

        out.writeShort(flags);

        // write folder
        out.writeInt(folderId);
    }

    protected final void readFields(DataInputStream in, short version) throws IOException{
        serverId = in.readInt();

        // read back read status if defined
        boolean hasReadFlag = in.readBoolean();
        // When the flag is false, read keeps whatever value it had before, which is null for a new
        // instance.
        if (hasReadFlag) {
            read = new Boolean( in.readBoolean() );
        }

        // read back flags
        flags = in.readShort();

        // read back folder
        folderId = in.readInt();
    }
}

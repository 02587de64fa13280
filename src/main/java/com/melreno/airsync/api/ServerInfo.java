/*
 * Holds what is known about the connected server: protocol version, name, security flag, vendor,
 * build and the list of supported commands, with defaults that reset restores. The fields are
 * streamed in binary form, and toString gives a short summary of version and name.
 */
package com.melreno.airsync.api;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import unnamed.Serializer;
import unnamed.SerializationException;
import unnamed.StringUtil3;
import unnamed.BinaryStreamable;

/**
 * Describes the connected server. readFields and writeFields must keep the same field order, with the
 * command list last.
 */
public class ServerInfo implements BinaryStreamable {

    public int protocolVersion = 0;

    public String serverName = "unknown";

    public Vector supportedCommands = new Vector();

    public boolean secure = false;

    public String build = "";

    public String vendor = "";

    /**
     * Matches through Vector.contains using equals, so a command name must match exactly, case
     * included.
     */
    public final boolean hasCommand(String cmd) {
        return supportedCommands.contains(cmd);
    }

    public final void readFields(DataInputStream input, int version) throws IOException, SerializationException{
        protocolVersion = input.readInt();
        serverName = input.readUTF();
        secure = input.readBoolean();
        vendor = input.readUTF();
        build = input.readUTF();

        supportedCommands= (Vector)Serializer.readVector(input);
    }

    public final void writeFields(DataOutputStream output) throws IOException, SerializationException{
        output.writeInt(protocolVersion);
        output.writeUTF(serverName);
        output.writeBoolean(secure);
        output.writeUTF(vendor);
        output.writeUTF(build);

        Serializer.writeVector(supportedCommands,output);
    }

    public String toString(){
        StringBuffer sb = new StringBuffer();
        // Only versions 1 to 3 have a label; any other value, including the default 0, prints
        // protocol:0.
        switch (protocolVersion) {
            case 1 : sb.append("protocol:2.5"); break;
            case 2 : sb.append("protocol:12.0"); break;
            case 3 : sb.append("protocol:12.1"); break;
            default : sb.append("protocol:0");
        }
        // A blank name prints as unknown, e.g. version 2 with an empty name gives
        // protocol:12.0|server:unknown.
        if (!StringUtil3.isBlank(serverName)) {
            sb.append("|server:").append(serverName);
        } else {
            sb.append("|server:unknown");
        }
        return sb.toString();
    }

    /**
     * Restores the field initializers and assigns a new empty command vector instead of clearing
     * the old one, so a vector a caller already holds keeps its contents.
     */
    public final void reset(){
        protocolVersion = 0;
        serverName = "unknown";
        secure = false;
        vendor = "";
        build = "";
        supportedCommands = new Vector();
    }
}

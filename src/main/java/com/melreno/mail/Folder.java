/*
 * A mail folder value holding a display name, a code and an int type, written to and read from
 * binary streams in that order. Two folders are equal when their codes match, whatever their names
 * or types. New folders start with empty strings and type 18. MOBILE_DRAFTS is one shared instance
 * that the static block fills in.
 */
package com.melreno.mail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.BinaryStreamable;

/**
 * Mail folder
 */
public class Folder
implements BinaryStreamable
{
    /**
     * Mobile Drafts folder.
     */
    public static final Folder MOBILE_DRAFTS = new Folder();

    /**
     * The constructor takes no arguments, so the shared instance gets its fields here. Its fields
     * stay public and assignable afterwards.
     */
    static
    {
        MOBILE_DRAFTS.name = "Mobile Drafts";
        MOBILE_DRAFTS.type = 3;
        MOBILE_DRAFTS.code = "ASMobileDrafts";
    }


    /**
     * Constructor.
     */
    public Folder()
    {
        // nothing todo
    }


    /** Folder name. */
    public String name = "";

    /** Folder code. */
    public String code = "";

    /** Folder type. */
    public int type = 18;


    /**
     * {@inheritDoc}
     */
    public boolean equals(Object o)
    {
        if (o == null)
        {
            return false;
        }

        if (o instanceof Folder)
        {
            // Only code is compared, so a null code throws here.
            return code.equals(((Folder) o).code);
        }
        else
        {
            return false;
        }
    }


    /**
     * {@inheritDoc}
     */
    public int hashCode()
    {
        // Hashes the same field equals compares, so equal folders always share a hash.
        return code.hashCode();
    }


    /**
     * {@inheritDoc}
     */
    public String toString()
    {
        return name;
    }


    // Persistable implementation ===============================================


    /**
     * {@inheritDoc}
     */
    public final void readFields(DataInputStream in, int version)
    throws IOException
    {
        // The read order must match writeFields exactly. The version argument is not used.
        name = in.readUTF();
        code = in.readUTF();
        type = in.readInt();
    }


    /**
     * {@inheritDoc}
     */
    public final void writeFields(DataOutputStream out)
    throws IOException
    {
        out.writeUTF(name);
        out.writeUTF(code);
        out.writeInt(type);
    }
}

package com.melreno.mail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import unnamed.Log;
import unnamed.MailMessage;
import unnamed.BinaryStreamable;

/**
 * A full mail message; its body is kept by the nested MessageContentStorage.
 */
public final class MessageFull
{
    /**
     * Class that represents the body of a message.
     */
    public static class MessageContentStorage
    implements BinaryStreamable
    {
    	// Instance Creation =======================================================

    	public MessageContentStorage(MailMessage mailMessage)
    	{
    		// This constructor leaves data unset, so writeFields would fail unless readFields runs
    		// first.
    		super();
    	}


    	public MessageContentStorage(MailMessage mailMessage, String body)
    	{
    		super();

            try
            {
                // The fallback below uses the platform default charset, so the stored bytes are
                // then not guaranteed to be UTF-8.
                this.data = body.getBytes("UTF8");
            }
            catch (UnsupportedEncodingException e)
            {
                Log.warn("Couldn't convert String to UTF-8");
                this.data = body.getBytes();
            }

    		// length always equals data.length here; writeFields writes it first so readFields can
    		// size its buffer.
    		this.length = this.data.length;
    		// Chunk count rounds up, e.g. 120 KB of data over 50 KB chunks gives 3; empty data gives
    		// 0.
    		this.chunkCount = (int)Math.ceil((float)data.length / (float)CHUNK_LIMIT);
    	}


    	// Persistable implementation ===============================================

        /**
         * {@inheritDoc}
         */
    	public final void readFields(DataInputStream in, int version)
        throws IOException
    	{
    	    // readFully either fills all length bytes or throws EOFException; a negative length
    	    // throws before any byte is read.
    	    length = in.readInt();
    		data = new byte[length];
    		in.readFully(data, 0, length);

            try
            {
                text = new String(data, "UTF8");
            }
            catch (UnsupportedEncodingException e)
            {
                Log.warn("Couldn't create UTF-8 String");
                text = new String(data);
            }
    	}


        /**
         * {@inheritDoc}
         */
        public final void writeFields(DataOutputStream out)
        throws IOException
        {
            out.writeInt(length);

            int off = 0;

            // Every chunk but the last is written at full size, and the final write takes whatever is
            // left, so the total always equals data.length.
            for (int i = 1; i < chunkCount; i++)
            {
                out.write(data, off, CHUNK_LIMIT);
                off += CHUNK_LIMIT;
            }

            // For 120 KB and 3 chunks this writes 50 KB, 50 KB, then the last 20 KB. With
            // chunkCount 0 the loop is skipped and everything goes out in this one write.
            out.write(data, off, data.length - off);
        }


    	// ATTRIBUTES ==============================================================

    	private int length;
        /**
         * Set only by the body constructor; readFields leaves it unchanged.
         */
        private int chunkCount;

    	/** data vector corresponding to message body */
    	private byte[] data;
        /** string corresponding to message body */
        private String text;


        // CONSTANTS ===============================================================

        /** Size of the chunks the body is written in (50 kb). */
        private static final int CHUNK_LIMIT = 1024 * 50;


        // BEHAVIOR ===============================================================

        /**
         * Returns message text, or an empty string if none has been read.
         *
         * @return body text or empty string otherwise
         */
        public final String getText()
        {
            // The text is set only by readFields, so an object built from a body string still returns
            // an empty string here.
            if (text == null)
            {
                return "";
            }
            else
            {
                return text;
            }
        }
    }
}

/*
 * Frames persisted models with a leading short version: read consumes it and passes it to the
 * subclass's readFields, while write emits a fixed version value.
 */
package com.melreno.j2me.common.storage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.Log;
import unnamed.Persistable;

abstract public class SerialisedModel implements Persistable
{
	public final void read(DataInputStream dis) throws IOException 
	{
		try
		{
			short version = dis.readShort();
			readFields(dis, version);
		} 
		catch (IOException ex)
		{
			// Logs with the concrete class name, then rethrows so callers still see the failure.
			Log.errorWithCause("Failed to deserialise " + this.getClass().getName(), ex);
			throw ex;
		}
	}

	abstract protected void readFields(DataInputStream dis, short version) throws IOException;
	
	public void write(DataOutputStream dos) throws IOException 
	{
		short version = (short)11043;
		dos.writeShort(version);
	}
}

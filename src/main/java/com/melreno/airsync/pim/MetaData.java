package com.melreno.airsync.pim;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.SerializationException;
import unnamed.Serializer;
import unnamed.BinaryStreamable;

/**
 * This class represents metadata that can be bound to a PIM object.
 */
public class MetaData implements BinaryStreamable {

	public String id;
	public byte[] data;
	public int version;

	/*--------------------------------------------------------------
	  Constructors 
	  --------------------------------------------------------------*/

	/**
	 * Constructor
	 */
	public MetaData() {
		// default constructor
	}

	/**
	 * Constructor
	 * 
	 * @param id
	 *            The metadata ID
	 * @param data
	 *            The metadata payload
	 * @param version
	 *            The version
	 */
	public MetaData(String id, byte[] data, int version) {
		this.id = id;
		this.data = data;
		this.version = version;
	}

	/*--------------------------------------------------------------
	  Storage Operations 
	  --------------------------------------------------------------*/

	/**
	 * Deserializes the components of the object
	 * 
	 * @param input
	 *            The stream from which to read the data
	 * @throws IOException
	 *             Thrown if there is an IO failure
	 * @throws SerializationException
	 *             Throw if objects cannot be serialized
	 */
	public final void readFields(DataInputStream input, int storageVersion)
			throws IOException, SerializationException {
		// storageVersion is not used. The order id, version, data differs from the constructor's
		// order and must match writeFields.
		this.id = input.readUTF();
		this.version = input.readInt();
		this.data = (byte[]) Serializer.readObject(input);
	}

	/**
	 * Serializes the metadata
	 * 
	 * @param output
	 *            The stream to which to write
	 * @throws IOException
	 *             Thrown if there is an IO failure
	 * @throws SerializationException
	 *             Throw if objects cannot be serialized
	 */
	public final void writeFields(DataOutputStream output) throws IOException,
			SerializationException {
		// writeUTF throws on a null id and on an id whose encoded form exceeds 65535 bytes.
		output.writeUTF(this.id);
		output.writeInt(this.version);
		Serializer.writeObject(this.data, output);
	}
}

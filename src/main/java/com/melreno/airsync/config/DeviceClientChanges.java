package com.melreno.airsync.config;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.SerializationException;
import unnamed.Serializer;
import unnamed.BinaryStreamable;

/**
 * Holds the persisted state of the client-side changes: the hash id store,
 * the PIM list index, the hashed PIM list and the change records.
 */
public class DeviceClientChanges implements BinaryStreamable {

	private Hashtable hashIdStore = null;
	/**
	 * Holds -1 until readFields loads a stored value.
	 */
	private int pimListIndex = -1;
	private Vector hashedPimList = null;
	private Vector changeRecords = null;

	/**
	 * Collections that were never loaded are left out rather than shown as size 0. Parts are
	 * joined without separators.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		String s = "pimListIndex: " + pimListIndex;
		sb.append(s);
		if (hashIdStore != null) {
			s = "hashIdStore: " + hashIdStore.size();
			sb.append(s);
		}
		if (changeRecords != null) {
			s = "change records: " + changeRecords.size();
			sb.append(s);
		}
		if (hashedPimList != null) {
			s = "hashedPimList: " + hashedPimList.size();
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * Deserializes the components of the object
	 * 
	 * @param input
	 *            The stream from which to read the data
	 * @param storageVersion
	 *            the version that was used to store this data
	 * @throws IOException
	 *             Thrown if there is an IO failure
	 * @throws SerializationException
	 *             Throw if objects cannot be serialized
	 */
	public final void readFields(DataInputStream input, int storageVersion)
			throws IOException, SerializationException {
		// storageVersion is not used: every version has one layout. The order (index, hash table,
		// hashed PIM list, change records) must match writeFields.
		pimListIndex = input.readInt();
		hashIdStore = Serializer.readHashtable(input);
		hashedPimList = Serializer.readVector(input);
		changeRecords = Serializer.readVector(input);
	}

	/**
	 * Serializes the device client changes
	 * 
	 * @param output
	 *            The stream to which to write
	 * 
	 * @throws IOException
	 *             Thrown if there is an IO failure
	 * @throws SerializationException
	 *             Throw if objects cannot be serialized
	 */
	public final void writeFields(DataOutputStream output) throws IOException,
			SerializationException {
		output.writeInt(pimListIndex);
		Serializer.writeObject(hashIdStore, output);
		Serializer.writeObject(hashedPimList, output);
		Serializer.writeObject(changeRecords, output);
	}
}

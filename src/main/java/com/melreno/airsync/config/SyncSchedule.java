package com.melreno.airsync.config;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.BinaryStreamable;
import unnamed.VersionedDataReader;

/**
 * A class for handling timing aspects of synchronization.
 */
public class SyncSchedule implements BinaryStreamable {

	private int peakSync;
	private int offPeakSync;
	private int peakEnd;
	private int peakStart;
	private int peakDaysOfWeek;
	private int pimPeakChangeCheck;
	private int pimOffPeakChangeCheck;

	/**
	 * This method returns an overview of the schedule settings
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("offPeakSync: ").append(offPeakSync);
		sb.append(", peakDaysOfWeek: ").append(peakDaysOfWeek);
		sb.append(", peakEnd: ").append(peakEnd);
		sb.append(", peakStart: ").append(peakStart);
		sb.append(", peakSync: ").append(peakSync);
		sb.append(", pimPeakChangeCheck: ").append(pimPeakChangeCheck);
		sb.append(", pimOffPeakChangeCheck: ").append(pimOffPeakChangeCheck);
		return sb.toString();
	}

	/**
	 * Loads this configuration from an input stream
	 * 
	 * @param input
	 *            The input stream to load from
	 * 
	 * @param storageVersion
	 *            The version the data was serialized in.
	 * 
	 * @throws IOException
	 *             Thrown if there is an IO failure
	 */
	public final void readFields(DataInputStream input, int storageVersion)
			throws IOException {
		VersionedDataReader vdi = new VersionedDataReader(input, storageVersion);
		// This boolean exists only in data stored at versions 200 to 201. It is read to keep the
		// stream aligned and then discarded.
		vdi.readVersionedBoolean(false, 200, 201);
		// Each default is used when the stored version is outside the field's range. Reads must
		// stay in the order of writeFields.
		offPeakSync = vdi.readVersionedInt(30, 200, Integer.MAX_VALUE);
		peakDaysOfWeek = vdi.readVersionedInt(31, 200, Integer.MAX_VALUE);
		peakEnd = vdi.readVersionedInt(1020, 200, Integer.MAX_VALUE);
		peakStart = vdi.readVersionedInt(480, 200, Integer.MAX_VALUE);
		peakSync = vdi.readVersionedInt(5, 200, Integer.MAX_VALUE);
		pimPeakChangeCheck = vdi.readVersionedInt(-1, 200, Integer.MAX_VALUE);
		// This field is stored only from version 703 on; older data gets 360.
		pimOffPeakChangeCheck = vdi.readVersionedInt(360, 703, Integer.MAX_VALUE);
	}

	/**
	 * Persists this object out to a stream
	 * 
	 * @param output
	 *            The stream to which to write
	 * 
	 * @throws IOException
	 *             Thrown if there is an IO failure
	 */
	public final void writeFields(DataOutputStream output) throws IOException {
		// The discarded boolean is never written, so this layout matches only the reads for
		// versions outside 200 to 201.
		output.writeInt(offPeakSync);
		output.writeInt(peakDaysOfWeek);
		output.writeInt(peakEnd);
		output.writeInt(peakStart);
		output.writeInt(peakSync);
		output.writeInt(pimPeakChangeCheck);
		output.writeInt(pimOffPeakChangeCheck);
	}
}

/*
 * Holds the password, lock and wipe state of a device and stores it as a binary record. The
 * constructor sets starting values, including a random salt and an empty history. readFields then
 * replaces them from a stream whose layout depends on the storage version. writeFields always
 * writes the complete layout, so the two methods must keep the same field order.
 */
package com.melreno.airsync.security;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import unnamed.SerializationException;
import unnamed.Serializer;
import unnamed.BinaryStreamable;
import unnamed.StringUtil3;
import unnamed.VersionedDataReader;

/**
 * This class handles state in respect to timeout algorithm and password state
 * 
 */
public class SecurityConfig implements BinaryStreamable {

	public String salt;
	public Vector history;
	public boolean wipeEnabled;
	public long lockTimeout;
	public int failedAttempts;
	public boolean locked;
	public long lastAccessTime;
	public int idleTimeout;
	public long wipeTimestamp;
	public long resetTimestamp;
	public int passwordAge;
	public int maxAttempts;
	public boolean allowSimple;
	public boolean requirePassword;
	public boolean encrypted;
	public long expiryTime;
	/**
	 * Constructor
	 */
	public SecurityConfig() {
		this.lastAccessTime = 0;
		this.lockTimeout = 0;
		this.wipeTimestamp = 0;
		this.resetTimestamp = 0;
		this.passwordAge = 0;
		// One allowed attempt is the starting value, and the same 1 is passed as the reader's
		// default when maxAttempts is loaded.
		this.maxAttempts = 1;
		this.history = new Vector();
		// The salt is a random int in hex: 255 gives "ff", and a negative int gives eight digits.
		// It stays only if the stored version is below 309.
		this.salt = Integer.toHexString(new Random().nextInt());
		this.requirePassword=true;
		this.encrypted=false;
		this.expiryTime = 0;
	}

	public final void readFields(DataInputStream input, int storageVersion)
			throws IOException, SerializationException {
		VersionedDataReader versionedDataReader = new VersionedDataReader(
				input, storageVersion);
		this.lastAccessTime = versionedDataReader.readVersionedLong(0, 309,
				Integer.MAX_VALUE);
		this.idleTimeout = versionedDataReader.readVersionedInt(0, 309,
				Integer.MAX_VALUE);
		this.wipeTimestamp = versionedDataReader.readVersionedLong(0, 309,
				Integer.MAX_VALUE);
		this.resetTimestamp = versionedDataReader.readVersionedLong(0, 309,
				Integer.MAX_VALUE);
		this.passwordAge = versionedDataReader.readVersionedInt(0, 309,
				Integer.MAX_VALUE);
		this.maxAttempts = versionedDataReader.readVersionedInt(1, 309,
				Integer.MAX_VALUE);
		this.wipeEnabled = versionedDataReader.readVersionedBoolean(false, 309,
				Integer.MAX_VALUE);
		this.lockTimeout = versionedDataReader.readVersionedLong(0, 309,
				Integer.MAX_VALUE);
		this.failedAttempts = versionedDataReader.readVersionedInt(0, 309,
				Integer.MAX_VALUE);
		this.locked = versionedDataReader.readVersionedBoolean(false, 309,
				Integer.MAX_VALUE);

		// Since the bound is exclusive, only the exact version Integer.MAX_VALUE skips this block.
		// A blank stored salt fails the whole read rather than falling back to the random salt
		// from the constructor.
		if (storageVersion >= 309 && storageVersion < Integer.MAX_VALUE) {
			this.history = Serializer.readVector(input);
			String storedSalt = input.readUTF();
			if (StringUtil3.isBlank(storedSalt))
				throw new SerializationException("salt missing when deserializing SecurityConfig");
			this.salt = storedSalt;
		}

		// This flag is read straight from the stream, not through the versioned reader. Below 704,
		// encrypted keeps its constructor value of false.
		if (storageVersion >= 704) {
			this.encrypted = input.readBoolean();
		}

		// Below 720, requirePassword stays true, allowSimple stays false and expiryTime stays 0.
		if (storageVersion >= 720) {
			this.requirePassword = versionedDataReader.readVersionedBoolean(true, 720, Integer.MAX_VALUE);
			this.allowSimple = versionedDataReader.readVersionedBoolean(false, 720, Integer.MAX_VALUE);
			this.expiryTime = versionedDataReader.readVersionedLong(0, 720, Integer.MAX_VALUE);
		}
	}

	/**
	 * Fields are written in the same order readFields consumes them at version 720 or above.
	 * Reordering either method without the other misaligns every later field.
	 */
	public final void writeFields(DataOutputStream output) throws IOException,
			SerializationException {
		output.writeLong(this.lastAccessTime);
		output.writeInt(this.idleTimeout);
		output.writeLong(this.wipeTimestamp);
		output.writeLong(this.resetTimestamp);
		output.writeInt(this.passwordAge);
		output.writeInt(this.maxAttempts);
		output.writeBoolean(this.wipeEnabled);
		output.writeLong(this.lockTimeout);
		output.writeInt(this.failedAttempts);
		output.writeBoolean(this.locked);
		Serializer.writeVector(this.history, output);
		output.writeUTF(this.salt);
		output.writeBoolean(this.encrypted);
		output.writeBoolean(this.requirePassword);
		output.writeBoolean(this.allowSimple);
		output.writeLong(this.expiryTime);
	}
}

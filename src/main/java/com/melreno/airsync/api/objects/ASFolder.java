package com.melreno.airsync.api.objects;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.BinaryStreamable;
import unnamed.Translations;
import unnamed.WbxmlParser;

/**
 * A class for representing an email folder.
 */
public class ASFolder implements BinaryStreamable {

	private String serverId;
	private String parentId;
	private String displayName;
	private int type;

	/**
	 * Default constructor
	 */
	public ASFolder() {
		// default constructor
	}
	
	/**
	 * Returns the server string identifier for the folder.
	 * 
	 * @return The server string identifier for the folder.
	 */
	public final String getServerId() {
		return serverId;
	}

	/**
	 * Sets the server string identifier for the folder.
	 * 
	 * @param serverId
	 *            The server string identifier for the folder
	 */
	public final void setServerId(String serverId) {
		this.serverId = serverId;
	}

	/**
	 * Gets the server string identifier for this folder's parent.
	 * 
	 * @return The server string identifier for this folder's parent.
	 */
	public final String getParentId() {
		return parentId;
	}

	/**
	 * Gets the display name of the folder.
	 * 
	 * @return The display name of the folder
	 */
	public final String getDisplayName() {
		return displayName;
	}

	/**
	 * Gets the folder type.
	 * 
	 * @return The folder type
	 */
	public final int getType() {
		return type;
	}

	/**
	 * Loads this item's data from a binary input stream and sets it into fields
	 * 
	 * @param input
	 *            An input stream to read
	 * @param storageVersion
	 *            The version the item was stored in
	 * @throws IOException
	 *             Thrown if there is an IO error
	 */
	public final void readFields(DataInputStream input, int storageVersion)
			throws IOException {
		// Data stored before version 100 holds both ids as ints, and they are turned into strings
		// here. writeFields always writes strings, so data it writes must be read with a version
		// of 100 or more.
		if (storageVersion < 100) {
			serverId = String.valueOf(input.readInt());
			parentId = String.valueOf(input.readInt());
		} else {
			serverId = input.readUTF();
			parentId = input.readUTF();
		}

		displayName = input.readUTF();
		type = input.readInt();
	}

	/**
	 * Writes the object to the stream.
	 * 
	 * @param output
	 *            The output stream to which to write
	 * 
	 * @throws IOException
	 *             Thrown if there is an IO error
	 */
	public final void writeFields(DataOutputStream output) throws IOException {
		// This order must match the version 100+ branch of readFields. writeUTF needs every string
		// field to be non-null.
		output.writeUTF(serverId);
		output.writeUTF(parentId);
		output.writeUTF(displayName);
		output.writeInt(type);
	}

	/**
	 * Parses an ActiveSync XML Folder entry.
	 * 
	 * @param parser The WBXML parser  
	 * @return The <code>ASFolder</code> object 
	 */
	public static ASFolder parse(WbxmlParser parser) {
		ASFolder folder = new ASFolder();
		boolean done = false;
		// The depth at entry marks this folder entry. The loop ends at the closing node at this
		// depth, or on rising above it.
		int currentTagDepth = parser.getDepth();
		while (!done && parser.readNext()) {
			// node type 3 at the starting depth closes the folder entry
			if (parser.nodeType == 3
					&& currentTagDepth == parser.getDepth()) {
				done = true;
			} else if (currentTagDepth > parser.getDepth()) {
				done = true;
			} else if (parser.nodeType == 1) {
				int currentTagId = parser.getFullTagId();
				switch (currentTagId) {
				case 1799: { // display name
					// The value is the text node that follows the start tag.
					parser.readNext();
					folder.displayName = parser.text;
					break;
				}
				case 1800: { // server id
					parser.readNext();
					folder.serverId = parser.text;					
					break;
				}
				case 1801: { // parent id
					parser.readNext();
					folder.parentId = parser.text;
					break;
				}
				case 1802: { // type
					parser.readNext();
					// Integer.parseInt throws NumberFormatException if the type text is not a
					// decimal int.
					folder.type = Integer.parseInt(parser.text);
					break;
				}
				default:
					break;
				}
			}
		}
		// Server ids longer than 64 characters are rejected. A null id, from an entry with no
		// server id element, passes this check.
		if (folder.serverId != null && folder.serverId.length() > 64)
			throw new IllegalArgumentException(Translations.getString(112)
					+ " " + folder.serverId);
		return folder;
	}
	
	/**
	 * Indicates whether some other object is "equal to" this one. 
	 * 
	 * @param obj the reference object with which to compare.
	 * @return true if this object is the same as the obj argument; false otherwise.
	 */
	public boolean equals(Object obj) {
		if (obj == null) 
			return false;
		ASFolder f = (ASFolder)obj;
		if ((type == f.type) && displayName.equals(f.displayName) && parentId.equals(f.parentId) && serverId.equals(f.serverId))
			return true;
		return false;
	}
}

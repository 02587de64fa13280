package com.melreno.airsync.pim;

import com.melreno.mail.Address;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;

import unnamed.SerializationException;
import unnamed.Serializer;
import unnamed.StringUtil3;

/**
 * This class represents a contact address.
 */
public class ContactAddress extends Address {

	/**
	 * Never null: "" when the name part is blank, otherwise the trimmed name in lower case.
	 */
	private String firstName = "";
	private String lastName = "";

	/**
	 * Default constructor
	 */
	public ContactAddress() {

	}

	/**
	 * Constructor, creates a <code>ContactAddress</code> from a PIM Contact
	 * 
	 * @param contact
	 *            The PIM contact from which to create it
	 * @param list
	 *            The contact list from which to inspect the fields
	 * @param index
	 *            Not used; the first e-mail value is always taken
	 */
	public ContactAddress(Contact contact, ContactList list, int index) {
		String firstName = null;
		String lastName = null;

		// Only the first NAME value is used, and only when the list supports the field and the
		// contact has one.
		if (list.isSupportedField(Contact.NAME)
				&& contact.countValues(Contact.NAME) > 0) {

			String[] splitName = contact.getStringArray(Contact.NAME, 0);
			// Blank parts stay null. Others are trimmed, e.g. " Ann " becomes "Ann".
			if (!StringUtil3.isBlank(splitName[Contact.NAME_GIVEN])) {
				firstName = splitName[Contact.NAME_GIVEN].trim();
			}
			if (!StringUtil3.isBlank(splitName[Contact.NAME_FAMILY])) {
				lastName = (splitName[Contact.NAME_FAMILY].trim());
			}
		}

		if (list.isSupportedField(Contact.EMAIL)
				&& contact.countValues(Contact.EMAIL) > 0) {
			// Only the first e-mail value is taken. No e-mail is set when the field is unsupported
			// or empty.
			setEmail(contact.getString(Contact.EMAIL, 0).trim());
		}
		// The display name keeps the original case: "Ann" and "Lee" give "Ann Lee". If one part is
		// blank, the other is used alone. If both are blank, no display name is set.
		if (!StringUtil3.isBlank(firstName) && !StringUtil3.isBlank(lastName)) {
			this.setDisplayName(firstName + " " + lastName);
		} else if (!StringUtil3.isBlank(firstName)) {
			this.setDisplayName(firstName);
		} else if (!StringUtil3.isBlank(lastName)) {
			this.setDisplayName(lastName);
		}

		// Names are stored in lower case, so "Ann" is kept as "ann".
		this.firstName = (StringUtil3.isBlank(firstName ) ? "" : firstName .toLowerCase());
		this.lastName = (StringUtil3.isBlank(lastName ) ? "" : lastName .toLowerCase());
	}

	/**
	 * Returns the first name
	 * 
	 * @return The first name
	 */
	public final String getFirstName() {
		return firstName;
	}

	/**
	 * Returns the last name
	 * 
	 * @return The last name
	 */
	public final String getLastName() {
		return lastName;
	}

	/**
	 * Returns true if the specified object is the same as this object.
	 */
	public boolean equals(Object o) {
		boolean result = false;

		if (o != null) {
			if (o instanceof ContactAddress) {
				ContactAddress ca = (ContactAddress) o;
				// Names are compared ignoring case before the Address comparison.
				if (!firstName.equalsIgnoreCase(ca.firstName))
					return false;
				if (!lastName.equalsIgnoreCase(ca.lastName))
					return false;
				//super call is last
				result = super.equals(o);
			}
		}

		return result;
	}

	/**
	 * Computes the hash code from the address hash code and the names.
	 * 
	 * @return Hash code for the Address object
	 */
	public int hashCode() {
		int result = super.hashCode();

		final int prime = 31;
		//result is at this point the result of super.hashCode();
		result = prime * result + ((firstName != null) ? firstName.hashCode() : 0);
		result = prime * result + ((lastName != null) ? lastName.hashCode() : 0);
		return result;
	}

	/**
	 * Deserializes the data
	 * 
	 * @param input
	 *            The stream from which to read the data
	 * @param storageVersion
	 *            The version in which the data was serialized
	 * @throws SerializationException
	 *             Thrown if there is an error reading the stream
	 */
	public final void readFields(DataInputStream input, int storageVersion)
			throws SerializationException {
		super.readFields(input, storageVersion);

		// Names come after the Address fields, in the order writeFields writes them.
		this.firstName = (String) Serializer.readObject(input);
		this.lastName = (String) Serializer.readObject(input);
	}

	/**
	 * Writes the object to the stream.
	 * 
	 * @param output
	 *            output stream to write to
	 * @throws SerializationException
	 *             Thrown if objects cannot be serialized
	 */
	public final void writeFields(DataOutputStream output)
			throws SerializationException {
		super.writeFields(output);

		Serializer.writeObject(this.firstName, output);
		Serializer.writeObject(this.lastName, output);
	}
}

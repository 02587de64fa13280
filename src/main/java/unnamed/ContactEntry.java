/*
 * Holds the ID, first name, last name and company decoded for one contact.
 */
package unnamed;

final class ContactEntry
{

	public String contactId = "";
	public String firstName = "";
	public String lastName = "";
	public String company = "";

    ContactEntry(ContactsSapiClient owner)
    {
        super();
    }
	
}

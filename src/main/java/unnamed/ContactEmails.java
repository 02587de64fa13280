/*
 * Holds up to three e-mail address strings for a contact, each starting empty. loadFromContact
 * copies the first three EMAIL values of a PIM contact into the slots in order. Each setter stores
 * just the e-mail part that Address.parseAddress2 extracts, and falls back to the raw text when
 * parsing throws MailException.
 */
package unnamed;

import com.melreno.mail.Address;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;

public final class ContactEmails {

    String email1 = "";

    String email2 = "";

    String email3 = "";

    /**
     * Does nothing when the list does not support EMAIL. Values past the third are ignored, and
     * slots beyond the contact's count keep their earlier contents.
     */
    public final void loadFromContact(ContactList list, Contact contact) {
        if (list.isSupportedField(Contact.EMAIL)) {
            final int fields = contact.countValues(Contact.EMAIL);

            for (int i = 0; i < fields; i++) {
                final String email = contact.getString(Contact.EMAIL, i);

                switch (i) {
                case 0:
                    this.email1 = email;

                    break;

                case 1:
                    this.email2 = email;

                    break;

                case 2:
                    this.email3 = email;

                    break;

                default:
                }
            }
        }
    }

    public final void setEmail1(String val) {
        try {
            this.email1 = Address.parseAddress2(val).getEmail();
        }

        catch (MailException e) {
            this.email1 = val;
        }
    }

    public final void setEmail2(String val) {
        try {
            this.email2 = Address.parseAddress2(val).getEmail();
        }

        catch (MailException e) {
            this.email2 = val;
        }
    }

    public final void setEmail3(String val) {
        try {
            this.email3 = Address.parseAddress2(val).getEmail();
        }

        catch (MailException e) {
            this.email3 = val;
        }
    }

}

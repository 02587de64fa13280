/*
 * Holds a contact's name parts, nickname, formatted name and organization in package-visible
 * fields, which ContactNameWriter reads and replaces when merging them with a PIM Contact. The
 * writer is created lazily and bound to this instance. The raw setters bypass the fields and pass
 * values straight to the converter given at construction.
 */
package unnamed;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;

public final class ContactName {
    String nickname;
    String formattedName;
    
    String familyName;
    String suffixName;
    String givenName;
    String middleName;
    String prefixName;
    String organization;
    
    String spareValue1;
    String spareValue2;
    String spareValue3;
    String spareValue4;
    
    /**
     * Receives the raw values. It stays null with the no-argument constructor, so the setRaw
     * methods need the converter constructor.
     */
    private ContactConverter sink;
    /**
     * Created on the first getWriter call and reused for every later call, always bound to this
     * instance.
     */
    private ContactNameWriter writer;
    
    
    public ContactName(ContactConverter converter) {
        sink = converter;
    }
    
    public ContactName() {
    }
    
    public final ContactNameWriter getWriter()
    {
        if(writer == null) // This allows us to delay creating it until we need it
        {
            writer = new ContactNameWriter(this);
        }
        return writer;
    }
    
    // Setters
    public final void setFamilyName(String familyName) {
        this.familyName = familyName;
    }
    
    public final void setGivenName(String familyName) {
        this.givenName = familyName;
    }
    
    public final void setMiddleName(String familyName) {
        this.middleName = familyName;
    }
    
    public final void setSuffixName(String familyName) {
        this.suffixName = familyName;
    }
    
    public final void setNickname(String familyName) {
        nickname = familyName;
    }
    
    public final void setFormattedName(String familyName) {
        this.formattedName = familyName;
    }
    
    public final void setPrefixName(String familyName) {
        this.prefixName = familyName;
    }
    
    public final void setRawFamilyName(String familyName) {
        // Goes to the converter under field number 33 and leaves familyName unchanged. The next
        // three raw setters follow the same pattern with 34 to 36.
        sink.setField(33, familyName);
    }

    public final void setRawGivenName(String familyName) {
        sink.setField(34, familyName);
    }

    public final void setRawMiddleName(String familyName) {
        sink.setField(35, familyName);
    }

    public final void setRawPrefixName(String familyName) {
        sink.setField(36, familyName);
    }
    
    public final void setOrganization(String organization) {
        this.organization = organization;
    }

    
    // Reads the values stored in the contact back into this object
    public final void writeContact(ContactList list, Contact c) {
        // saveNames replaces the name fields in place, so values set earlier through the setters
        // give way to the contact's stored values when they differ after normalizing.
        ContactNameWriter writer = getWriter();
        writer.saveNames(list, c);
    }
}

/*
 * Keeps two parallel sets of seven name fields, home and other, and reconciles them with a PIM
 * Contact in loadContact according to how many values the contact holds for field 100. hasHomeName
 * and hasOtherName choose the branch, and readNames fills the other set from the contact. Name
 * setters write fields directly. setEmail through setNotes forward to the ContactConverter under
 * ids 61 to 65 instead of the local email to notes fields.
 */
package unnamed;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;

public final class ContactRecord {
    String formattedName = "";
    String familyName = "";
    String givenName = "";
    String middleName = "";
    String namePrefix = "";
    String nameSuffix = "";
    String nickName = "";
    String otherFormattedName = "";
    String otherFamilyName = "";
    String otherGivenName = "";
    String otherMiddleName = "";
    String otherNamePrefix = "";
    String otherNameSuffix = "";
    String otherNickName = "";
    String email = "";
    String phoneNumber = "";
    String address = "";
    String url = "";
    String notes = "";
    /**
     * Target of the detail setters. It is null after the no-argument constructor, and then
     * setEmail through setNotes throw NullPointerException.
     */
    ContactConverter store;

    public ContactRecord() {
    }

    public ContactRecord(ContactConverter contactConverter) {
        this.store = contactConverter;
    }

    public final void loadContact(ContactList contactList, Contact contact) {
        String resultArray[];

        // The value count of field 100 picks the path: exactly one value loads names, and any
        // other count, zero included, clears them.
        int totNames = contact.countValues(100);

        if (totNames == 1) {
            // Exactly one name entry: read it into the main names only when just those are set
            if (hasHomeName() && hasOtherName()) {
                // readNames writes only the other set, so the home names are kept and the other
                // names are replaced by value 0.
                readNames(contact, 0);
            } else if (hasOtherName()) {
                readNames(contact, 0);
            } else if (hasHomeName()) {
                // Index mapping: 0 formatted, 1 given, 2 family, 3 middle, 4 prefix, 5 nick, 6
                // suffix. An array shorter than seven throws ArrayIndexOutOfBoundsException.
                resultArray = contact.getStringArray(100, 0);
                nameSuffix = resultArray[6];
                familyName = resultArray[2];
                givenName = resultArray[1];
                namePrefix = resultArray[4];
                middleName = resultArray[3];
                nickName = resultArray[5];
                formattedName = resultArray[0];
            } else {
                // With neither set filled, the value still goes into the other set, and the home
                // names stay empty.
                readNames(contact, 0);
            }
        } else {
            // Otherwise drop the names that are set, the other names first
            if (hasHomeName() && hasOtherName()) {
                // When both sets hold names, only the other set is cleared, so a second call with
                // the same count then clears the home set.
                clearOtherName();
            } else if (hasOtherName()) {
                clearOtherName();
            } else if (hasHomeName()) {
                // Reached only when home names alone are set; if neither set has names, nothing
                // changes.
                nameSuffix = "";
                familyName = "";
                givenName = "";
                namePrefix = "";
                middleName = "";
                nickName = "";
                formattedName = "";
            }
        }
    }

    /**
     * True as soon as any of the seven home fields is non-blank by StringUtil3.isBlank; false when
     * all are blank.
     */
    boolean hasHomeName() {
        if (!StringUtil3.isBlank(nameSuffix)) {
            return true;
        } else if (!StringUtil3.isBlank(familyName)) {
            return true;
        } else if (!StringUtil3.isBlank(givenName)) {
            return true;
        } else if (!StringUtil3.isBlank(namePrefix)) {
            return true;
        } else if (!StringUtil3.isBlank(middleName)) {
            return true;
        } else if (!StringUtil3.isBlank(nickName)) {
            return true;
        } else if (!StringUtil3.isBlank(formattedName)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same test over the seven other-name fields.
     */
    boolean hasOtherName() {
        if (!StringUtil3.isBlank(otherNameSuffix)) {
            return true;
        } else if (!StringUtil3.isBlank(otherFamilyName)) {
            return true;
        } else if (!StringUtil3.isBlank(otherGivenName)) {
            return true;
        } else if (!StringUtil3.isBlank(otherNamePrefix)) {
            return true;
        } else if (!StringUtil3.isBlank(otherMiddleName)) {
            return true;
        } else if (!StringUtil3.isBlank(otherNickName)) {
            return true;
        } else if (!StringUtil3.isBlank(otherFormattedName)) {
            return true;
        } else {
            return false;
        }
    }

    private void clearOtherName() {
        otherNameSuffix = "";
        otherFamilyName = "";
        otherGivenName = "";
        otherNamePrefix = "";
        otherMiddleName = "";
        otherNickName = "";
        otherFormattedName = "";
    }

    /**
     * Always reads value 0 of field 100 with the same index mapping as loadContact's home branch,
     * and overwrites all seven other-name fields.
     */
    private void readNames(Contact contact, int type) {
        String resultArray[] = contact.getStringArray(100, 0);
        otherNameSuffix = resultArray[6];
        otherFamilyName = resultArray[2];
        otherGivenName = resultArray[1];
        otherNamePrefix = resultArray[4];
        otherMiddleName = resultArray[3];
        otherNickName = resultArray[5];
        otherFormattedName = resultArray[0];
    }


    public final void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public final void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public final void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public final void setNamePrefix(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    public final void setNameSuffix(String nameSuffix) {
        this.nameSuffix = nameSuffix;
    }

    public final void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public final void setOtherFamilyName(String otherFamilyName) {
        this.otherFamilyName = otherFamilyName;
    }

    public final void setOtherGivenName(String otherGivenName) {
        this.otherGivenName = otherGivenName;
    }

    public final void setOtherMiddleName(String otherMiddleName) {
        this.otherMiddleName = otherMiddleName;
    }

    public final void setOtherNamePrefix(String otherNamePrefix) {
        this.otherNamePrefix = otherNamePrefix;
    }

    public final void setOtherNameSuffix(String otherNameSuffix) {
        this.otherNameSuffix = otherNameSuffix;
    }

    public final void setOtherNickName(String otherNickName) {
        this.otherNickName = otherNickName;
    }

    public final void setEmail(String value) {
        // Each detail setter passes its value to store under its own id, from 61 here up to 65 for
        // notes.
        store.setField(61, value);
    }

    public final void setPhone(String value) {
        store.setField(62, value);
    }

    public final void setAddress(String value) {
        store.setField(63, value);
    }

    public final void setUrl(String value) {
        store.setField(64, value);
    }

    public final void setNotes(String value) {
        store.setField(65, value);
    }
}

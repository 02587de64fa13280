/*
 * Merges a ContactName's parts with a PIM Contact and writes them back, keeping each part as a TEL
 * value tagged with its own attribute (family name with ATTR_NONE, given name with ATTR_HOME,
 * suffix with ATTR_FAX, and so on). saveNames looks up the stored values and writes the merged
 * result into the owner's fields. saveFields clears the TEL values, re-adds the owner's values and
 * reports each one to a converter. saveFields writes whatever the owner holds at call time,
 * including values merged by an earlier saveNames.
 */
package unnamed;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.FieldFullException;

public class ContactNameWriter {
    
    /**
     * The ContactName whose package-visible fields both save methods read and overwrite.
     */
    final ContactName owner;
    
    public ContactNameWriter(ContactName owner)
    {
        this.owner = owner;
    }
    
    public void saveNames(ContactList list, Contact c)
    {
        // These five parts are overwritten even when the merge yields an empty string, unlike
        // nickname and formatted name below.
        owner.familyName = mergeExistingValue(owner.familyName, list, c, Contact.ATTR_NONE);
        owner.suffixName = mergeExistingValue(owner.suffixName, list, c, Contact.ATTR_FAX);
        owner.givenName = mergeExistingValue(owner.givenName, list, c, Contact.ATTR_HOME);
        owner.middleName = mergeExistingValue(owner.middleName, list, c, Contact.ATTR_MOBILE);
        owner.prefixName = mergeExistingValue(owner.prefixName, list, c, Contact.ATTR_PAGER);
        // 16777216 is passed as a raw attribute bit. Nickname and formatted name keep their old
        // owner value when the merge comes back blank.
        String nickname = mergeExistingValue(owner.nickname, list, c, 16777216);
        if(!StringUtil3.isBlank(nickname))
        {
            owner.nickname = nickname;
        }
        String formattedName = mergeExistingValue(owner.formattedName, list, c, Contact.ATTR_WORK);
        if(!StringUtil3.isBlank(formattedName))
        {
            owner.formattedName = formattedName;
        }
    }
    
    // Clears the contact's values, writes each stored value back and reports it to the sink.
    public void saveFields(ContactList list, Contact c, ContactConverter sink) {
        // The clear runs before any add, since addString only appends. Each add below swallows
        // FieldFullException, so a full field skips only that part. The finally still reports the
        // owner's value to the sink, whether the add failed, was skipped as unsupported, or the
        // value was blank.
        PimUtil.clearValues(c, Contact.TEL);
        
        // Family Name
        try { addIfSupported(list, c, owner.familyName, Contact.ATTR_NONE);
        } catch (FieldFullException e2) {
        } finally { sink.setField(38, owner.familyName); }
        
        // Formatted Name
        try { addIfSupported(list, c, owner.formattedName, Contact.ATTR_WORK);
        } catch (FieldFullException e) {
        } finally { sink.setField(31, owner.formattedName); }
        
        // Suffix Name
        try { addIfSupported(list, c, owner.suffixName, Contact.ATTR_FAX);
        } catch (FieldFullException e) {
        } finally { sink.setField(42, owner.suffixName); }
        
        // Given (First) Name
        try { addIfSupported(list, c, owner.givenName, Contact.ATTR_HOME);
        } catch (FieldFullException e) {
        } finally { sink.setField(39, owner.givenName); }
        
        // Middle Name
        try { addIfSupported(list, c, owner.middleName, Contact.ATTR_MOBILE);
        } catch (FieldFullException e1) {
        } finally { sink.setField(40, owner.middleName); }
        
        // Prefix Name
        try { addIfSupported(list, c, owner.prefixName, Contact.ATTR_PAGER);
        } catch (FieldFullException e2) {
        } finally { sink.setField(41, owner.prefixName); }
        
        // Nickname
        try { addIfSupported(list, c, owner.nickname, 16777216);
        } catch (FieldFullException e) {
        } finally { sink.setField(32, owner.nickname); }
    }
    
    static boolean addIfSupported(ContactList list, Contact c, String value, int attribute)
    {
        // ATTR_NONE is accepted without asking the list. Any other attribute must be one the list
        // supports for TEL, otherwise nothing is added and false is returned. A blank value adds
        // nothing but still returns true, and saveFields ignores the result either way.
        if(attribute == Contact.ATTR_NONE || list.isSupportedAttribute(Contact.TEL, attribute))
        {
            if(!StringUtil3.isBlank(value)) 
            {
                c.addString(Contact.TEL, attribute, StringUtil.normalize(value));
            }
            return true;
        }
        else
        {
            return false;
        }
    }
    
    String mergeExistingValue(String value, ContactList list, Contact c, int attribute)
    {
        String oldValue = "";
        // Takes the first TEL value that matches. ATTR_NONE needs a value with no attributes at
        // all, because masking with ATTR_NONE (0) is never positive. Other attributes match when
        // their bit is present, even alongside other bits.
        for(int i = 0, n = c.countValues(Contact.TEL); i < n; i++) {
            int attributes = c.getAttributes(Contact.TEL, i);
            if((attribute == Contact.ATTR_NONE && attributes == Contact.ATTR_NONE) || (attributes & attribute) > 0){
                oldValue = c.getString(Contact.TEL, i);
                break;
            }
        }
        // With no matching stored value oldValue stays empty, so the result is "" unless the new
        // value normalizes to "". A whitespace-only new value always yields the stored text.
        if(StringUtil3.isWhitespaceOnly(value)
                || !oldValue.equals(StringUtil.normalize(value))) // Keep the stored value unless it matches the normalized new one
        {
            return oldValue;
        }
        return value;
    }
}

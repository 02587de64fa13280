/*
 * Converts one contact between three forms: a WBXML element, a PIM Contact, and a saved table of
 * pending values. parseResponse reads the WBXML element and writeTo2 writes one back. addItem
 * reads a Contact and updateItem writes one. State lives in the values table, the pendingValues
 * table and the three helper objects phones, addresses and emails, which reset replaces.
 * parseResponse and writeContact send many fields through setField into pendingValues instead of
 * values. writeState and readState save and restore that table, and applyPending later moves its
 * entries into the helpers and values, where getValue and writeTo2 can see them.
 */
package unnamed;

import com.melreno.airsync.api.ServerInfo;
import com.melreno.j2me.common.collections.IntHashtable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

/**
 * Handle Contact <-> WBXML transformation
 */
public final class ContactConverter extends PimItemHandler {

    /**
     * Starts at 0, but the constructor calls reset, which sets it to -1. In the code shown it is
     * only read by toString.
     */
    private int index = 0;
    /**
     * reset sets this to null, so getEntryId returns null and toString prints "null" until
     * setEntryId is called.
     */
    public String uid = "";
    /**
     * Current field values, as Strings keyed by small ints. The private setters, readContact and
     * applyPending write it. getValue and writeTo2 read it. Key 22 holds the photo with one byte
     * per char.
     */
    private IntHashtable values;
    /**
     * Holds only nonblank values, because setField drops blank ones. It is the only state
     * writeState saves, and applyPending drains it into the helpers and values.
     */
    private IntHashtable pendingValues;
    /**
     * reset replaces these three helpers. readContact and applyPending also create new ones if a
     * field is null, so later code can dereference them.
     */
    private ContactName phones = null;
    private ContactEmails emails = null;
    private ContactRecord addresses = null;

    /**
     * Calling reset here means the two tables and three helpers are never null after construction.
     */
    public ContactConverter() {
        this.reset();
    }

    final public String getEntryId() {
        return uid;
    }

    final public void setEntryId(String entryId) {
        this.uid = entryId;
    }

    /**
     * Never returns null, because a missing key gives "". The stored object is cast to String, so
     * every entry in values must be a String or this throws ClassCastException.
     */
    public String getValue(int key) {
        String value = (String) values.get(key);
        if (value == null)
            value = "";
        return value;
    }

    /**
     * Stored as given, with no null check or trimming, unlike the name setters below.
     */
    private final void setTitle(String title) {
        values.put(2, title);
    }

    /**
     * A null becomes "" and surrounding whitespace is trimmed, so " Ann " is stored as "Ann" under
     * key 3.
     */
    private final void setGivenName(String firstname) {
        if (firstname == null)
            firstname = "";
        values.put(3, firstname.trim());
    }

    /**
     * Same null and trim handling as setGivenName, under key 4.
     */
    private final void setMiddleName(String middlename) {
        if (middlename == null)
            middlename = "";
        values.put(4, middlename.trim());
    }

    /**
     * Same null and trim handling as setGivenName, under key 5, which writeTo2 uses when building
     * a display name.
     */
    private final void setFamilyName(String lastname) {
        if (lastname == null)
            lastname = "";
        values.put(5, lastname.trim());
    }

    /**
     * Stored untrimmed under key 6. writeContact moves it to a pending value instead of writing it
     * into the NAME array.
     */
    private final void setSuffix(String suffix) {
        values.put(6, suffix);
    }

    /**
     * Null becomes "" and the value is trimmed. Key 8 is the fallback display name in writeTo2
     * when both name parts are blank.
     */
    private final void setOrganization(String orgname) {
        if (orgname == null)
            orgname = "";
        values.put(8, orgname.trim());
    }

    /**
     * Stored untrimmed under key 9. writeContact later changes CRLF to LF and cuts the note to 125
     * chars before putting it in the Contact.
     */
    private final void setNote(String note) {
        values.put(9, note);
    }

    /**
     * Stored untrimmed under key 11, which writeTo2 sends as tag 311.
     */
    private final void setUrl(String url) {
        values.put(11, url);
    }

    /**
     * Stored untrimmed under key 12, which writeContact writes to Contact.TITLE.
     */
    private final void setJobTitle(String title) {
        values.put(12, title);
    }

    /**
     * Key 17 holds a date string. readContact fills it in GMT form and writeContact parses it back
     * with DateUtils.parseDate.
     */
    private final void setBirthday(String birthday) {
        values.put(17, birthday);
    }

    /**
     * Key 18 holds one string of categories separated by commas, with backslash as the escape
     * character.
     */
    private final void setCategories(String categories) {
        values.put(18, categories);
    }

    /**
     * Key 26 holds the nickname, which writeContact writes to Contact.NICKNAME when the list
     * supports it.
     */
    private final void setNickname(String nickname) {
        values.put(26, nickname);
    }

    public final void setSourceId(String sourceUid) {
    }

    /**
     * Must be called with the parser on the category container's start tag. It consumes the whole
     * subtree, so the caller does not call readNext first. The text of each tag-278 child is
     * joined by StringUtil3.joinEscaped with comma as separator and backslash as escape. writeTo2
     * and writeContact split that string with the same pair.
     */
    private static String readCategories(WbxmlParser parser) {
        int level;
        Vector categories = new Vector();
        level = parser.getDepth();

        // The loop ends when readNext fails, when a type-3 node appears back at the starting
        // depth, or when the depth drops below where it began. This keeps reading inside the one
        // container element.
        while (parser.readNext() && !(parser.getNodeType() == 3 && level == parser.getDepth()) && level <= parser.getDepth()) {

            if (parser.getNodeType() == 1) {
                switch (parser.getFullTagId()) {

                case 278:
                    // Text is read only for a non-empty child, so an empty tag-278 child adds
                    // nothing to the list.
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        categories.addElement(parser.getText());
                    }
                    break;
                }
            }
        }

        // With no categories this returns "", which writeTo2 treats as absent.
        if (categories.size() == 0)
            return "";

        return StringUtil3.joinEscaped(categories, ',', '\\');
    }

    /**
     * Uses the same depth-bounded walk as readCategories, but collects tag-280 children and builds
     * its own escaped string instead of using joinEscaped.
     */
    private static String readCategoryList(WbxmlParser parser) {
        int level;
        Vector categories = new Vector();
        level = parser.getDepth();

        // Collects the text of each tag-280 child. An empty child is skipped.
        while (parser.readNext() && !(parser.getNodeType() == 3 && level == parser.getDepth()) && level <= parser.getDepth()) {

            if (parser.getNodeType() == 1) {
                switch (parser.getFullTagId()) {

                case 280:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        categories.addElement(parser.getText());
                    }
                    break;

                }
            }
        }

        // The first entry is kept unescaped while later entries have backslash and comma escaped.
        // So a comma in the first entry splits it when writeTo2 decodes the list.
        if (categories.size() == 0)
            return null;

        // entries after the first are escaped before joining
        String categoryList = (String) categories.elementAt(0);
        // Example: children "a,b", "c\d" and "e,f" give "a,b,c\\d,e\,f". writeTo2 decodes this
        // into four tokens: "a", "b", "c\d" and "e,f".
        for (int i = 1; i < categories.size(); i++) {
            // Backslashes are doubled before commas are escaped, so the backslash added in front
            // of a comma is not doubled again.
            String is = StringUtil3.replaceAll(StringUtil3.replaceAll((String) categories.elementAt(i), "\\", "\\\\"), ",",
                    "\\,");
            categoryList += "," + is;
        }

        return categoryList;
    }

    /**
     * Clears all per-contact state. parseResponse calls this first, so nothing from a previous
     * contact survives. ContactName and ContactRecord receive this converter as a constructor
     * argument.
     */
    final public void reset() {
        this.index = -1;
        this.uid = null;
        this.values = new IntHashtable();
        this.pendingValues = new IntHashtable();
        this.phones = new ContactName(this);
        this.addresses = new ContactRecord(this);
        this.emails = new ContactEmails();
    }

    /**
     * Routes each child element by its full tag id, and ignores unknown ids. Text fields go to one
     * of three places: a private setter (into values), a helper object, or setField (into
     * pendingValues). Values sent through setField reach getValue only after applyPending has run.
     */
    final public void parseResponse(WbxmlParser parser) {
        this.reset();

        // Depth of the contact element itself. The loop stops at its closing node, so sibling
        // elements are left unread.
        int level = parser.getDepth();
        while (parser.readNext() && !(parser.getNodeType() == 3 && level == parser.getDepth())
                && level <= parser.getDepth()) {

            if (parser.getNodeType() == 1) {

                // full tag ids carry the code page in the high byte
                switch (parser.getFullTagId()) {

                // Tag 261 is kept as pending key 13. writeTo2 sends key 13 back as tag 261 once
                // applyPending has copied it into values.
                case 261:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        setField(13, parser.getText());
                    }
                    break;

                // Tag 262 becomes pending key 14, which writeTo2 writes back as tag 262 after
                // applyPending.
                case 262:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        setField(14, parser.getText());
                    }
                    break;

                case 263:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        phones.setRawFamilyName(parser.getText());
                    }
                    break;

                // Kept directly in values under key 17 as the raw text, and later parsed by
                // writeContact.
                case 264:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        setBirthday(parser.getText());
                    }
                    break;

                // If tag 4362 also appears, whichever comes later in the stream wins, because both
                // write key 9.
                case 265:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        setNote(parser.getText());
                    }
                    break;

                case 268:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        phones.setFormattedName(parser.getText());
                    }
                    break;

                case 269:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        addresses.setOtherMiddleName(parser.getText());
                    }
                    break;

                case 270:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        addresses.setOtherNameSuffix(parser.getText());
                    }
                    break;

                case 271:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        addresses.setOtherNickName(parser.getText());
                    }
                    break;

                case 272:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        addresses.setOtherNamePrefix(parser.getText());
                    }
                    break;

                case 273:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        // A two-line street is split into street and extra line. writeTo2 joins
                        // them again with CRLF.
                        String[] streetLines = splitFirstLine(parser.getText());
                        if (streetLines.length > 1) {
                            addresses.setOtherFamilyName(streetLines[0]);
                            // No readNext here: readCategories reads the child elements itself.
                            // The joined string replaces key 18.
                            addresses.setOtherGivenName(streetLines[1]);
                        } else {
                            addresses.setOtherFamilyName(streetLines[0]);
                        }
                    }
                    break;

                case 274:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        phones.setSuffixName(parser.getText());
                    }
                    break;

                case 275:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        phones.setFamilyName(parser.getText());
                    }
                    break;

                case 276:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        phones.setRawGivenName(parser.getText());
                    }
                    break;

                case 277:
                    if (!parser.isEmpty()) {
                        setCategories(readCategories(parser));
                    }
                    break;

                // readCategoryList returns null when there are no children. The result goes
                // through setField, which stores nothing for a blank value.
                case 279:
                    if (!parser.isEmpty()) {
                        setField(19, readCategoryList(parser));
                    }
                    break;

                case 281:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        setOrganization(parser.getText());
                    }
                    break;

                case 282:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        setField(27, parser.getText());
                    }
                    break;

                // The three email tags fill the emails helper slots in order. writeTo2 writes them
                // back as tags 283, 284 and 285.
                case 283:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        emails.setEmail1(parser.getText());
                    }
                    break;

                case 284:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        emails.setEmail2(parser.getText());
                    }
                    break;

                case 285:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        emails.setEmail3(parser.getText());
                    }
                    break;

                case 286:
                    // the value is not kept; it is computed again when writing
                    if (!parser.isEmpty()) {
                        parser.readNext();
                    }
                    break;

                // Goes through setGivenName, so the text is trimmed before it is stored under key
                // 3.
                case 287:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        setGivenName(parser.getText());
                    }
                    break;

                case 288:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        phones.setNickname(parser.getText());
                    }
                    break;

                case 289:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        addresses.setMiddleName(parser.getText());
                    }
                    break;

                case 290:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        addresses.setNameSuffix(parser.getText());
                    }
                    break;

                case 291:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        addresses.setNickName(parser.getText());
                    }
                    break;

                case 292:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        addresses.setNamePrefix(parser.getText());
                    }
                    break;

                // Same split as the case for tag 273, but for the home street: the first line goes
                // to familyName and any rest to givenName.
                case 293:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        String[] streetLines = splitFirstLine(parser.getText());
                        if (streetLines.length > 1) {
                            addresses.setFamilyName(streetLines[0]);
                            addresses.setGivenName(streetLines[1]);
                        } else {
                            addresses.setFamilyName(streetLines[0]);
                        }
                    }
                    break;

                case 294:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        phones.setRawPrefixName(parser.getText());
                    }
                    break;

                case 295:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        phones.setGivenName(parser.getText());
                    }
                    break;

                case 296:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        setJobTitle(parser.getText());
                    }
                    break;

                case 297:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        setFamilyName(parser.getText());
                    }
                    break;

                case 298:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        setMiddleName(parser.getText());
                    }
                    break;

                case 299:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        phones.setMiddleName(parser.getText());
                    }
                    break;

                case 300:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        setField(20, parser.getText());
                    }
                    break;

                case 301:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        addresses.setPhone(parser.getText());
                    }
                    break;

                case 302:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        addresses.setUrl(parser.getText());
                    }
                    break;

                case 303:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        addresses.setNotes(parser.getText());
                    }
                    break;

                case 304:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        addresses.setAddress(parser.getText());
                    }
                    break;

                case 305:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        addresses.setEmail(parser.getText());
                    }
                    break;

                case 306:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        phones.setPrefixName(parser.getText());
                    }
                    break;

                case 307:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        phones.setOrganization(parser.getText());
                    }
                    break;

                case 308:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        setField(21, parser.getText());
                    }
                    break;

                case 309:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        setSuffix(parser.getText());
                    }
                    break;

                case 310:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        setTitle(parser.getText());
                    }
                    break;

                case 311:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        setUrl(parser.getText());
                    }
                    break;

                case 316:
                    // An empty photo tag is stored as "". writeTo2 and writeContact treat that as a
                    // cleared photo, not as an absent one.
                    if (parser.isEmpty()) {
                        values.put(22, "");
                    } else {
                        // The limit is raised only for this one text read and set back to 0 right
                        // after, so later fields do not inherit the larger photo limit.
                        parser.setMaxStringLength(49152);
                        parser.readNext();
                        values.put(22, parser.getText());
                        parser.setMaxStringLength(0); // reset data max length
                    }
                    break;

                // Tags 3077 to 3084 all go to pending keys through setField, and writeTo2 maps
                // each key back to the same tag.
                case 3077:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        setField(23, parser.getText());
                    }
                    break;

                case 3078:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        setField(24, parser.getText());
                    }
                    break;

                case 3079:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        setField(28, parser.getText());
                    }
                    break;

                case 3080:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        setField(29, parser.getText());
                    }
                    break;

                case 3081:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        setField(30, parser.getText());
                    }
                    break;

                case 3082:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        setField(10, parser.getText());
                    }
                    break;

                case 3083:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        phones.setRawMiddleName(parser.getText());
                    }
                    break;

                case 3084:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        setField(25, parser.getText());
                    }
                    break;

                case 3085:
                    if (!parser.isEmpty()) {
                        parser.readNext();
                        setNickname(parser.getText());
                    }
                    break;

                // parseFlagValue reads the element content itself, so no readNext comes before it.
                // The result replaces any note stored from tag 265.
                case 4362:
                    if (!parser.isEmpty()) {
                        setNote(parseFlagValue(parser));
                    }
                    break;

                // Unrecognised tags are skipped. If one has content, the loop reads through its
                // nodes without storing anything.
                default:
                    break;
                }
            }
        }
    }

    private static final String[] splitFirstLine(String subject) {
        String[] result;
        // The first line ends at the first CR; a lone LF is looked for only when there is no CR
        // at all. Example: "A\r\nB" gives "A" and "B".
        int newline = subject.indexOf('\r');
        if (newline < 0) {
            newline = subject.indexOf('\n');
        }
        if (newline >= 0) {
            result = new String[2];
            result[0] = subject.substring(0, newline);
            // rest still begins with the CR or LF, so trim removes it. For "A\r\n" the rest is
            // blank and result[1] stays null, so callers see a length of 2 with a null second
            // line. For "A\r\nB\r\nC" the second entry is "B\r\nC".
            String rest = subject.substring(newline);
            if (!StringUtil3.isBlank(rest)) {
                rest = rest.trim();
                if (!StringUtil3.isBlank(rest)) {
                    result[1] = rest;
                }
            }
        } else {
            // No line break: the whole subject is the one entry, and callers store only the first
            // address line.
            result = new String[1];
            result[0] = subject;
        }

        return result;
    }

    /**
     * Rejects any list or item that is not a ContactList or Contact with IllegalArgumentException,
     * then copies the contact into this converter.
     */
    final public void addItem(PIMList list, PIMItem item) {
        if (!(list instanceof ContactList))
            throw new IllegalArgumentException("parameter list of wrong type, was: " + list.getClass().getName()
                    + ", expected: ContactList");

        if (!(item instanceof Contact)) {
            throw new IllegalArgumentException("parameter item of wrong type, was: " + item.getClass().getName()
                    + ", expected: Contact");
        }

        this.readContact((ContactList) list, (Contact) item);
    }

    /**
     * Copies the fields of a Contact into values and the three helpers. Each field is guarded by
     * isSupportedField, so unsupported fields leave their current values untouched. Each block
     * wraps a failure in WrappedException naming the field and rethrows it unchecked through
     * sneakyThrow, so the first failing field stops the copy.
     */
    private final void readContact(ContactList list, Contact item) {
        new Trace();
        // extract name fields from the NAME string array
        try {
            if (list.isSupportedField(Contact.NAME)) {
                if (item.countValues(Contact.NAME) > 0) {
                    String[] names = null;
                    names = item.getStringArray(Contact.NAME, 0);
                    // Blank name parts are skipped and keep whatever the key held before.
                    // NAME_OTHER goes to the middle name at key 4, and NAME_PREFIX goes to key 2
                    // through setTitle.
                    if (!StringUtil3.isBlank(names[Contact.NAME_GIVEN])) {
                        this.setGivenName(names[Contact.NAME_GIVEN]);
                    }
                    if (!StringUtil3.isBlank(names[Contact.NAME_FAMILY])) {
                        this.setFamilyName(names[Contact.NAME_FAMILY]);
                    }
                    if (!StringUtil3.isBlank(names[Contact.NAME_OTHER])) {
                        this.setMiddleName(names[Contact.NAME_OTHER]);
                    }
                    if (!StringUtil3.isBlank(names[Contact.NAME_PREFIX])) {
                        this.setTitle(names[Contact.NAME_PREFIX]);
                    }
                    if (!StringUtil3.isBlank(names[Contact.NAME_SUFFIX])) {
                        this.setSuffix(names[Contact.NAME_SUFFIX]);
                    }
                }
            }
        } catch (Exception ex) {
            throw sneakyThrow(new WrappedException("Error getting NAME field.", ex));
        }
        try {
            if (list.isSupportedField(Contact.NICKNAME)) {
                if (item.countValues(Contact.NICKNAME) > 0) {
                    // Only the first value (index 0) is read. A supported field with no value
                    // stores "", which clears any earlier value.
                    this.setNickname(item.getString(Contact.NICKNAME, 0));
                } else {
                    this.setNickname("");
                }
            }
        } catch (Exception ex) {
            throw sneakyThrow(new WrappedException("Error getting NICKNAME field.", ex));
        }

        try {
            if (list.isSupportedField(Contact.NOTE)) {
                if (item.countValues(Contact.NOTE) > 0) {
                    this.setNote(item.getString(Contact.NOTE, 0));
                } else {
                    this.setNote("");
                }
            }
        } catch (Exception ex) {
            throw sneakyThrow(new WrappedException("Error getting NOTE field.", ex));
        }

        try {
            if (list.isSupportedField(Contact.ORG)) {
                if (item.countValues(Contact.ORG) > 0) {
                    this.setOrganization(item.getString(Contact.ORG, 0));
                } else {
                    this.setOrganization("");
                }
            }
        } catch (Exception ex) {
            throw sneakyThrow(new WrappedException("Error getting ORG field.", ex));
        }

        try {
            if (list.isSupportedField(Contact.TITLE)) {
                if (item.countValues(Contact.TITLE) > 0) {
                    this.setJobTitle(item.getString(Contact.TITLE, 0));
                } else {
                    this.setJobTitle("");
                }
            }
        } catch (Exception ex) {
            throw sneakyThrow(new WrappedException("Error getting TITLE field.", ex));
        }

        try {
            if (list.isSupportedField(Contact.PHOTO)) {
                if (item.countValues(Contact.PHOTO) > 0) {
                    byte[] photoBytes = item.getBinary(Contact.PHOTO, 0);
                    // A photo is stored only when its bytes are non-empty. A present but
                    // zero-length photo leaves key 22 as it was.
                    if (photoBytes != null && photoBytes.length > 0) {
                        // Each byte is widened to one char. Negative bytes become chars from
                        // U+FF80 to U+FFFF, and writeContact narrows each char back to one byte.
                        char[] buffer = new char[photoBytes.length];

                        for (int i = 0; i < photoBytes.length; i++) {
                            buffer[i] = (char) photoBytes[i];
                        }
                        String photo = String.valueOf(buffer);
                        values.put(22, photo);
                    }
                } else {
                    // "" marks a supported photo field with no value. writeContact then removes
                    // any photo, and writeTo2 still sends the photo tag.
                    this.values.put(22, "");
                }
            }
        } // end of photo attribute handling
        catch (Exception ex) {
            throw sneakyThrow(new WrappedException("Error getting PHOTO field.", ex));
        }
        // get birthday
        try {
            if (list.isSupportedField(Contact.BIRTHDAY)) {
                if (item.countValues(Contact.BIRTHDAY) > 0) {
                    // The offset comes from the default time zone for the birthday's own date, so
                    // summer time is taken into account. The value is then shifted by that offset
                    // and formatted in GMT. For a zone two hours ahead of GMT, 7,200,000 ms are
                    // subtracted from the stored millis.
                    TimeZone tz = TimeZone.getDefault();
                    Date d = new Date(item.getDate(Contact.BIRTHDAY, 0));
                    Calendar c = Calendar.getInstance();
                    c.setTime(d);
                    // era 1 is AD
                    int offset = tz.getOffset(1, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
                            .get(Calendar.DAY_OF_MONTH), c.get(Calendar.DAY_OF_WEEK), c.get(Calendar.MILLISECOND));
                    long bday = item.getDate(Contact.BIRTHDAY, 0);
                    Date bd = new Date(bday - offset);
                    this.setBirthday(DateFormatter.format(bd, "yyyy-MM-ddTHH:mm:ss.000Z", TimeZone
                            .getTimeZone("GMT")));
                } else {
                    this.setBirthday("");
                }
            }
        } catch (Exception ex) {
            throw sneakyThrow(new WrappedException("Error getting BIRTHDAY field.", ex));
        }
        // get url
        try {
            if (list.isSupportedField(Contact.URL)) {
                if (item.countValues(Contact.URL) > 0) {
                    this.setUrl(item.getString(Contact.URL, 0));
                } else {
                    this.setUrl("");
                }
            }
        } catch (Exception ex) {
            throw sneakyThrow(new WrappedException("Error getting URL field.", ex));
        }
        // read categories
        try {
            // If the contact has no categories, key 18 is not changed and keeps any earlier value.
            String[] cats = item.getCategories();
            if (cats.length > 0) {
                Vector catvector = new Vector();
                for (int i = 0; i < cats.length; i++) {
                    catvector.addElement(cats[i]);
                }
                this.setCategories(StringUtil3.joinEscaped(catvector, ',', '\\'));
            }
        } catch (Exception ex) {
            throw sneakyThrow(new WrappedException("Error getting categories.", ex));
        } // end reading categories
        // reset always creates the helpers, so the null branches here only run if a helper field
        // was set to null elsewhere. The loaded object is assigned only after it has filled
        // without throwing.
        try {
            if (this.phones == null) {
                ContactName loaded = new ContactName();
                loaded.writeContact(list, item);
                this.phones = loaded;
            } else
                this.phones.writeContact(list, item);
        } catch (Exception ex) {
            throw sneakyThrow(new WrappedException("Error getting telephone numbers.", ex));
        }
        try {
            if (this.addresses == null) {
                ContactRecord loaded = new ContactRecord();
                loaded.loadContact(list, item);
                this.addresses = loaded;
            } else
                this.addresses.loadContact(list, item);
        } catch (Exception ex) {
            throw sneakyThrow(new WrappedException("Error getting postal addresses.", ex));
        }
        try {
            if (this.emails == null) {
                ContactEmails loaded = new ContactEmails();
                loaded.loadFromContact(list, item);
                this.emails = loaded;
            } else if (item.countValues(Contact.EMAIL) > 0) {
                this.emails.loadFromContact(list, item);
            } else {
                this.emails.setEmail1("");
                this.emails.setEmail2("");
                this.emails.setEmail3("");
            }
        } catch (Exception ex) {
            throw sneakyThrow(new WrappedException("Error getting email addresses.", ex));
        }
    }

    /**
     * Checks the same two types as addItem, then writes this converter's state into the given
     * Contact.
     */
    final public void updateItem(PIMList list, PIMItem item) {
        if (!(list instanceof ContactList))
            throw new IllegalArgumentException("parameter list of wrong type, was: " + list.getClass().getName()
                    + ", expected: ContactList");
        if (!(item instanceof Contact))
            throw new IllegalArgumentException("parameter item of wrong type, was: " + item.getClass().getName()
                    + ", expected: Contact");

        this.writeContact((ContactList) list, (Contact) item);
    }

    /**
     * Writes values and the helpers into a Contact. Each field the list does not support is passed
     * to setField instead, so it lands in pendingValues and can be saved by writeState. Blank
     * values are not kept. Each block rethrows a failure as a ContactWriteException naming the
     * field, so fields after a failing one are not written.
     */
    private void writeContact(ContactList list, Contact item) {
        String[] names = null;
        try {
            if (list.isSupportedField(Contact.NAME)) {
                // The array length comes from the list. Slots not set here stay null, which the
                // PIM API allows for unused name parts.
                names = new String[list.stringArraySize(Contact.NAME)];
                names[Contact.NAME_GIVEN] = getValue(3);
                names[Contact.NAME_FAMILY] = getValue(5);
                names[Contact.NAME_PREFIX] = getValue(2);
                // middle name and suffix are kept as pending values
                setField(4, getValue(4));
                setField(6, getValue(6));
                // Existing NAME values are removed first, so the contact ends up with exactly the
                // one array added next.
                PimUtil.clearValues(item, Contact.NAME);
                item.addStringArray(Contact.NAME, 0, names);
            } else {
                // With no NAME support, the given and family names are kept only as pending keys 3
                // and 5.
                setField(3, getValue(3));
                setField(5, getValue(5));
            }
        } catch (Exception ex) {
            throw sneakyThrow(new ContactWriteException("Error setting NAME field.", ex));
        }
        try {
            if (list.isSupportedField(Contact.NICKNAME)) {
                // setString replaces the first existing value and addString creates one. The same
                // pattern repeats for ORG, TITLE and URL.
                if (item.countValues(Contact.NICKNAME) > 0) {
                    item.setString(Contact.NICKNAME, 0, 0, getValue(26));
                } else {
                    item.addString(Contact.NICKNAME, 0, getValue(26));
                }
            } else {
                setField(26, getValue(26));
            }
        } catch (Exception ex) {
            throw sneakyThrow(new ContactWriteException("Error setting NICKNAME field.", ex));
        }

        try {
            if (list.isSupportedField(Contact.NOTE)) {
                String value = getValue(9);
                // CRLF pairs become single LFs, and the result is then cut to at most 125 chars.
                // For example, a 130-char note keeps its first 125 chars.
                if (value.indexOf("\r\n") != -1) {
                    value = StringUtil3.replaceAll(value, "\r\n", "\n");
                }
                if (value != null)
                    value = value.substring(0, Math.min(value.length(), 125));
                if (item.countValues(Contact.NOTE) > 0) {
                    item.setString(Contact.NOTE, 0, 0, value);
                } else {
                    item.addString(Contact.NOTE, 0, value);
                }
            } else {
                setField(9, getValue(9));
            }
        } catch (Exception ex) {
            throw sneakyThrow(new ContactWriteException("Error setting NOTE field.", ex));
        }

        try {
            if (list.isSupportedField(Contact.ORG)) {
                if (item.countValues(Contact.ORG) > 0) {
                    item.setString(Contact.ORG, 0, 0, getValue(8));
                } else {
                    item.addString(Contact.ORG, 0, getValue(8));
                }
            } else {
                setField(8, getValue(8));
            }
        } catch (Exception ex) {
            throw sneakyThrow(new ContactWriteException("Error setting ORG field.", ex));
        }

        try {
            if (list.isSupportedField(Contact.TITLE)) {
                if (item.countValues(Contact.TITLE) > 0) {
                    item.setString(Contact.TITLE, 0, 0, getValue(12));
                } else {
                    item.addString(Contact.TITLE, 0, getValue(12));
                }
            } else {
                setField(12, getValue(12));
            }
        } catch (Exception ex) {
            throw sneakyThrow(new ContactWriteException("Error setting TITLE field.", ex));
        }

        try {
            if (list.isSupportedField(Contact.PHOTO)) {
                // Reads the raw entry rather than getValue, so a photo that was never set (null)
                // leaves the contact's photo alone, while "" removes it.
                String photo = (String) values.get(22);
                byte[] photoBytes = null;
                if (photo != null) {
                    // String.trim drops chars up to U+0020, so a photo made only of such bytes
                    // counts as blank and removes the existing photo. Each char is narrowed to its
                    // low 8 bits, so U+FF80 becomes byte -128.
                    if (photo.trim().length() != 0) {
                        photoBytes = new byte[photo.length()];
                        for (int i = 0; i < photoBytes.length; i++) {
                            photoBytes[i] = (byte) photo.charAt(i);
                        }
                        if (item.countValues(Contact.PHOTO) > 0) {
                            item.setBinary(Contact.PHOTO, 0, 0, photoBytes, 0, photoBytes.length);
                        } else {
                            item.addBinary(Contact.PHOTO, 0, photoBytes, 0, photoBytes.length);
                        }
                    } else if (item.countValues(Contact.PHOTO) > 0) {
                        item.removeValue(Contact.PHOTO, 0);
                    }
                }
            }
        } // end PHOTO handling
        catch (Exception ex) {
            throw sneakyThrow(new ContactWriteException("Error setting PHOTO field.", ex));
        }
        try {
            if (list.isSupportedField(Contact.BIRTHDAY)) {
                // A blank birthday clears the field. Otherwise the parsed date is moved to
                // midnight in the default zone by toMidnight before it is stored.
                if (!StringUtil3.isBlank(getValue(17))) {
                    Date bday = DateUtils.parseDate(this.getValue(17));
                    TimeZone tz = TimeZone.getDefault();
                    Date bdayGMT = this.toMidnight(tz, bday);
                    if (item.countValues(Contact.BIRTHDAY) > 0) {
                        item.setDate(Contact.BIRTHDAY, 0, 0, bdayGMT.getTime());
                    } else {
                        item.addDate(Contact.BIRTHDAY, 0, bdayGMT.getTime());
                    }
                } else {
                    PimUtil.clearValues(item, Contact.BIRTHDAY);
                }
            } else {
                setField(17, getValue(17));
            }
        } catch (ValueException ex) {
            throw sneakyThrow(new ContactWriteException("Birthday could not be parsed.", ex));
        } catch (Exception ex) {
            throw sneakyThrow(new ContactWriteException("Error setting BIRTHDAY field.", ex));
        }
        try {
            if (list.isSupportedField(Contact.URL)) {
                if (item.countValues(Contact.URL) > 0) {
                    item.setString(Contact.URL, 0, 0, getValue(11));
                } else {
                    item.addString(Contact.URL, 0, getValue(11));
                }
            } else {
                setField(11, getValue(11));
            }
        } catch (Exception ex) {
            throw sneakyThrow(new ContactWriteException("Error setting URL field.", ex));
        }
        try {
            // first remove all categories for this item
            String cats[] = item.getCategories();
            for (int i = 0; i < cats.length; i++) {
                item.removeFromCategory(cats[i]);
            }
            // now set new categories
            Vector v = StringUtil3.splitEscaped(getValue(18), new char[] { ',' }, '\\');
            Enumeration e = v.elements();
            while (e.hasMoreElements()) {
                String catname = (String) e.nextElement();

                // Missing categories are added to the list first. If adding one fails, a warning
                // is logged and only that category is skipped, and the others are still applied.
                if (!list.isCategory(catname)) {
                    try {
                        list.addCategory(catname);
                    } catch (Exception ex) {
                        Log.warn(Translations.getString(272) + " " + catname);
                        continue;
                    }
                }
                item.addToCategory(catname);
            }
        } catch (Exception ex) {
            throw sneakyThrow(new ContactWriteException("Error setting categories.", ex));
        }
        try {
            if (this.emails != null) {
                ContactEmails emails = this.emails;
                // All email values are cleared and the nonblank slots are added in order. A blank
                // email2 therefore makes email3 the contact's second value.
                if (list.isSupportedField(Contact.EMAIL)) {
                    PimUtil.clearValues(item, Contact.EMAIL);
                    if (!StringUtil3.isBlank(emails.email1)) {
                        item.addString(Contact.EMAIL, 0, emails.email1);
                    }
                    if (!StringUtil3.isBlank(emails.email2)) {
                        item.addString(Contact.EMAIL, 0, emails.email2);
                    }
                    if (!StringUtil3.isBlank(emails.email3)) {
                        item.addString(Contact.EMAIL, 0, emails.email3);
                    }
                }
            }
        } catch (Exception ex) {
            throw sneakyThrow(new ContactWriteException("Error setting email addresses.", ex));
        }

        try {
            if (this.phones != null) {
                // The phone helper's writer receives this converter along with the list and item.
                this.phones.getWriter().saveFields(list, item, this);
            }
        } catch (Exception ex) {
            throw sneakyThrow(new ContactWriteException("Error setting telephone numbers.", ex));
        }
        try {
            if (this.addresses != null) {
                ContactRecord addresses = this.addresses;
                PimUtil.clearValues(item, Contact.ADDR);
                // Sized to hold the seven ADDR_* indices filled below.
                String[] address = new String[7];
                // The condition reduces to "no business address". In that case the home address is
                // written with the home attribute. Otherwise the business address is
                // written. At most one ADDR entry is ever added.
                if (!addresses.hasOtherName() && (!addresses.hasHomeName() || !addresses.hasOtherName())) {
                    if (addresses.hasHomeName() && list.isSupportedField(Contact.ADDR)) {
                        address[Contact.ADDR_COUNTRY] = addresses.nameSuffix;
                        address[Contact.ADDR_STREET] = addresses.familyName;
                        address[Contact.ADDR_EXTRA] = addresses.givenName;
                        address[Contact.ADDR_REGION] = addresses.namePrefix;
                        address[Contact.ADDR_LOCALITY] = addresses.middleName;
                        address[Contact.ADDR_POSTALCODE] = addresses.nickName;
                        address[Contact.ADDR_POBOX] = addresses.formattedName;
                        item.addStringArray(Contact.ADDR, Contact.ATTR_HOME, address);
                    }
                } else if (list.isSupportedField(Contact.ADDR)) {
                    address[Contact.ADDR_COUNTRY] = addresses.otherNameSuffix;
                    address[Contact.ADDR_STREET] = addresses.otherFamilyName;
                    address[Contact.ADDR_EXTRA] = addresses.otherGivenName;
                    address[Contact.ADDR_REGION] = addresses.otherNamePrefix;
                    address[Contact.ADDR_LOCALITY] = addresses.otherMiddleName;
                    address[Contact.ADDR_POSTALCODE] = addresses.otherNickName;
                    address[Contact.ADDR_POBOX] = addresses.otherFormattedName;
                    item.addStringArray(Contact.ADDR, Contact.ATTR_WORK, address);
                }
                // keep all address parts as pending values
                addresses.store.setField(58, addresses.otherNameSuffix);
                addresses.store.setField(55, addresses.otherFamilyName);
                addresses.store.setField(67, addresses.otherGivenName);
                addresses.store.setField(57, addresses.otherNamePrefix);
                addresses.store.setField(56, addresses.otherMiddleName);
                addresses.store.setField(59, addresses.otherNickName);
                addresses.store.setField(54, addresses.otherFormattedName);
                addresses.store.setField(52, addresses.nameSuffix);
                addresses.store.setField(49, addresses.familyName);
                addresses.store.setField(66, addresses.givenName);
                addresses.store.setField(51, addresses.namePrefix);
                addresses.store.setField(50, addresses.middleName);
                addresses.store.setField(53, addresses.nickName);
                addresses.store.setField(48, addresses.formattedName);
            }
        } catch (Exception ex) {
            throw sneakyThrow(new ContactWriteException("Error setting postal addresses.", ex));
        }
    }

    /**
     * Writes one contact element. It takes name and misc fields from values through getValue, and
     * the rest from the phones, emails and addresses helpers. Fields that parseResponse put into
     * pendingValues appear here only after applyPending.
     */
    final public void writeTo2(WbxmlWriter writer, ServerInfo serverInfo) throws IOException {

        new Trace();

        writer.writeStartTag(29);
        {
            String displayName, firstName, lastName, company;
            // Key 1 reaches values only through applyPending. When it is blank, a display name is
            // built. For example, first "Ann" and last "Lee" give "Lee, Ann", and only a first
            // name gives just that name. With both blank the company is used, and otherwise "".
            if (StringUtil3.isBlank(displayName = this.getValue(1))) {
                firstName = this.getValue(3);
                lastName = this.getValue(5);
                company = this.getValue(8);
                if (StringUtil3.isBlank(firstName) && StringUtil3.isBlank(lastName)) {
                    if (!StringUtil3.isBlank(company))
                        displayName = company;
                    else
                        displayName = "";
                } else if (!StringUtil3.isBlank(firstName) && !StringUtil3.isBlank(lastName)) {
                    displayName = lastName + ", " + firstName;
                } else if (!StringUtil3.isBlank(firstName)) {
                    displayName = firstName;
                } else {
                    displayName = lastName;
                }
            }

            // parseResponse ignores tag 286 on input, so this derived name is rebuilt every time a
            // contact is written.
            writer.writeAttributeIfPresent(286, displayName);

            writer.writeAttributeIfPresent(310, this.getValue(2));
            writer.writeAttributeIfPresent(287, this.getValue(3));
            writer.writeAttributeIfPresent(298, this.getValue(4));
            writer.writeAttributeIfPresent(297, this.getValue(5));
            writer.writeAttributeIfPresent(309, this.getValue(6));

            writer.writeAttributeIfPresent(281, this.getValue(8));
            writer.writeAttributeIfPresent(3082, this.getValue(10));
            writer.writeAttributeIfPresent(311, this.getValue(11));
            writer.writeAttributeIfPresent(296, this.getValue(12));

            writer.writeAttributeIfPresent(275, this.phones.familyName);
            writer.writeAttributeIfPresent(295, this.phones.givenName);
            writer.writeAttributeIfPresent(299, this.phones.middleName);
            writer.writeAttributeIfPresent(274, this.phones.suffixName);
            writer.writeAttributeIfPresent(263, this.phones.spareValue1);
            writer.writeAttributeIfPresent(268, this.phones.formattedName);
            writer.writeAttributeIfPresent(276, this.phones.spareValue2);
            writer.writeAttributeIfPresent(3083, this.phones.spareValue3);
            writer.writeAttributeIfPresent(288, this.phones.nickname);
            writer.writeAttributeIfPresent(294, this.phones.spareValue4);
            writer.writeAttributeIfPresent(306, this.phones.prefixName);
            writer.writeAttributeIfPresent(307, this.phones.organization);

            writer.writeAttributeIfPresent(283, this.emails.email1);
            writer.writeAttributeIfPresent(284, this.emails.email2);
            writer.writeAttributeIfPresent(285, this.emails.email3);

            // the street is written as one value, the extra line after a CRLF
            if (StringUtil3.isBlank(this.addresses.givenName))
                writer.writeAttributeIfPresent(293, this.addresses.familyName);
            else
                writer.writeAttributeIfPresent(293, this.addresses.familyName + "\r\n"
                        + this.addresses.givenName);

            writer.writeAttributeIfPresent(289, this.addresses.middleName);
            writer.writeAttributeIfPresent(292, this.addresses.namePrefix);
            writer.writeAttributeIfPresent(290, this.addresses.nameSuffix);
            writer.writeAttributeIfPresent(291, this.addresses.nickName);

            if (StringUtil3.isBlank(this.addresses.otherGivenName))
                writer.writeAttributeIfPresent(273, this.addresses.otherFamilyName);
            else
                writer.writeAttributeIfPresent(273, this.addresses.otherFamilyName
                        + "\r\n" + this.addresses.otherGivenName);

            writer.writeAttributeIfPresent(269, this.addresses.otherMiddleName);
            writer.writeAttributeIfPresent(272, this.addresses.otherNamePrefix);
            writer.writeAttributeIfPresent(270, this.addresses.otherNameSuffix);
            writer.writeAttributeIfPresent(271, this.addresses.otherNickName);

            writer.writeAttributeIfPresent(305, this.addresses.email);
            writer.writeAttributeIfPresent(301, this.addresses.phoneNumber);
            writer.writeAttributeIfPresent(304, this.addresses.address);
            writer.writeAttributeIfPresent(302, this.addresses.url);
            writer.writeAttributeIfPresent(303, this.addresses.notes);

            writer.writeAttributeIfPresent(3079, this.getValue(28));
            writer.writeAttributeIfPresent(3080, this.getValue(29));
            writer.writeAttributeIfPresent(3081, this.getValue(30));
            writer.writeAttributeIfPresent(3084, this.getValue(25));
            writer.writeAttributeIfPresent(261, this.getValue(13));
            writer.writeAttributeIfPresent(262, this.getValue(14));
            writer.writeAttributeIfPresent(264, this.getValue(17));

            String cats = this.getValue(18);
            // getValue returns "" for a missing key, so this check skips both unset and empty
            // category strings. Each token is written as a tag-278 child inside tag 277.
            if (cats != null && cats != "") {
                Vector catTokens = StringUtil3.splitEscaped(cats, new char[] { ',' }, '\\');
                if (catTokens.size() > 0) {
                    writer.writeStartTag(277);
                    for (int i = 0; i < catTokens.size(); i++) {
                        writer.writeAttribute(278, (String) catTokens.elementAt(i));
                    }
                    writer.writeEndTag();
                }
            }

            cats = this.getValue(19);
            if (cats != null && cats != "") {
                Vector catTokens = new Vector();
                StringBuffer sb = new StringBuffer();
                // Decodes the string built by readCategoryList: a backslash takes the next char
                // literally, and a comma ends a token. "a\,b,c" gives "a,b" and "c". "a,," gives
                // "a" and "", because empty middle tokens are kept and only a trailing empty one
                // is dropped.
                for (int i = 0; i < cats.length();) {
                    if (cats.charAt(i) == '\\') {
                        i++;
                        // A backslash at the very end has no char after it and is dropped.
                        if (i < cats.length())
                            sb.append(cats.charAt(i++));
                    } else if (cats.charAt(i) == ',') {
                        catTokens.addElement(sb.toString());
                        sb = new StringBuffer();
                        i++;
                    } else {
                        sb.append(cats.charAt(i++));

                    }
                }
                if (sb.length() > 0) {
                    catTokens.addElement(sb.toString());
                }
                if (catTokens.size() > 0) {
                    writer.writeStartTag(279);
                    for (int i = 0; i < catTokens.size(); i++) {
                        writer.writeAttribute(280, (String) catTokens.elementAt(i));
                    }
                    writer.writeEndTag();
                }
            }

            writer.writeAttributeIfPresent(3077, this.getValue(23));
            writer.writeAttributeIfPresent(282, this.getValue(27));
            writer.writeAttributeIfPresent(3078, this.getValue(24));
            writer.writeAttributeIfPresent(3085, this.getValue(26));
            writer.writeAttributeIfPresent(300, this.getValue(20));

            // With no photo entry nothing is written. For protocol version 1 the photo is written
            // only if present. Otherwise it is always written, so "" sends an empty photo tag,
            // which parseResponse reads back as a cleared photo.
            String photoBytes = null;
            photoBytes = (String) values.get(22);
            if (photoBytes != null) {
                if (serverInfo.protocolVersion == 1)
                    writer.writeAttributeIfPresent(316, photoBytes);
                else
                    writer.writeAttribute(316, photoBytes);
            }

            writer.writeAttributeIfPresent(308, this.getValue(21));

        }
        writer.writeEndTag();
    }

    final public boolean supportsSync() {
        return true;
    }

    /**
     * Blank values are ignored, so a blank never overwrites a pending value that is already there.
     * A later nonblank value for the same key replaces the earlier one. Key 1 is left out of the
     * trace log.
     */
    final void setField(int i, String value) {
        if (StringUtil3.isBlank(value))
            return;
        if (i != 1 && Log.isTraceEnabled()) {
            Log.trace(Translations.getWithArgs(8, new String[] { String.valueOf(i), value }));
        }
        this.pendingValues.put(i, value);
    }

    /**
     * Saves only pendingValues, not values or the helpers. The SerializationException becomes an
     * IOException thrown unchecked through sneakyThrow, because this method does not declare
     * IOException.
     */
    final public void writeState(DataOutputStream out) {
        try {
            Serializer.writeObject(this.pendingValues, out);
        } catch (SerializationException ex) {
            throw sneakyThrow(new IOException(ex.getMessage()));
        }
    }

    /**
     * Replaces the whole pending table with what was saved. A failure is rethrown as a declared
     * IOException.
     */
    final public void readState(DataInputStream in) throws IOException {
        try {
            this.pendingValues = (IntHashtable) Serializer.readObject(in);
        } catch (SerializationException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Must run after readState or parseResponse to make pending fields visible. Keys 31 to 42 go
     * to the phones helper, and keys 48 to 67 go to the addresses helper. Each key is removed once
     * it is used, so it is not also copied into values. Whatever is left is copied into values,
     * and it stays in pendingValues as well.
     */
    final public void applyPending() {
        // restore phone fields
        if (this.phones == null)
            this.phones = new ContactName();

        ContactName phones = this.phones;
        IntHashtable pending = this.pendingValues;
        // containsKey is checked first, so a key that is absent leaves the field's current value
        // alone instead of setting it to null.
        if (pending.containsKey(38)) {
            phones.familyName = (String) pending.get(38);
            pending.remove(38);
        }
        if (pending.containsKey(39)) {
            phones.givenName = (String) pending.get(39);
            pending.remove(39);
        }
        if (pending.containsKey(40)) {
            phones.middleName = (String) pending.get(40);
            pending.remove(40);
        }
        if (pending.containsKey(41)) {
            phones.prefixName = (String) pending.get(41);
            pending.remove(41);
        }
        if (pending.containsKey(42)) {
            phones.suffixName = (String) pending.get(42);
            pending.remove(42);
        }
        if (pending.containsKey(32)) {
            phones.nickname = (String) pending.get(32);
            pending.remove(32);
        }
        if (pending.containsKey(31)) {
            phones.formattedName = (String) pending.get(31);
            pending.remove(31);
        }
        if (pending.containsKey(33)) {
            phones.spareValue1 = (String) pending.get(33);
            pending.remove(33);
        }
        if (pending.containsKey(34)) {
            phones.spareValue2 = (String) pending.get(34);
            pending.remove(34);
        }
        if (pending.containsKey(35)) {
            phones.spareValue3 = (String) pending.get(35);
            pending.remove(35);
        }
        if (pending.containsKey(36)) {
            phones.spareValue4 = (String) pending.get(36);
            pending.remove(36);
        }
        if (pending.containsKey(37)) {
            phones.organization = (String) pending.get(37);
            pending.remove(37);
        }

        // restore address fields
        if (this.addresses == null)
            this.addresses = new ContactRecord();

        ContactRecord addresses = this.addresses;
        if (pending.containsKey(52)) {
            addresses.nameSuffix = (String) pending.get(52);
            pending.remove(52);
        }
        if (pending.containsKey(49)) {
            addresses.familyName = (String) pending.get(49);
            pending.remove(49);
        }
        if (pending.containsKey(66)) {
            addresses.givenName = (String) pending.get(66);
            pending.remove(66);
        }
        if (pending.containsKey(51)) {
            addresses.namePrefix = (String) pending.get(51);
            pending.remove(51);
        }
        if (pending.containsKey(50)) {
            addresses.middleName = (String) pending.get(50);
            pending.remove(50);
        }
        if (pending.containsKey(53)) {
            addresses.nickName = (String) pending.get(53);
            pending.remove(53);
        }
        if (pending.containsKey(48)) {
            addresses.formattedName = (String) pending.get(48);
            pending.remove(48);
        }
        if (pending.containsKey(58)) {
            addresses.otherNameSuffix = (String) pending.get(58);
            pending.remove(58);
        }
        if (pending.containsKey(55)) {
            addresses.otherFamilyName = (String) pending.get(55);
            pending.remove(55);
        }
        if (pending.containsKey(67)) {
            addresses.otherGivenName = (String) pending.get(67);
            pending.remove(67);
        }
        if (pending.containsKey(57)) {
            addresses.otherNamePrefix = (String) pending.get(57);
            pending.remove(57);
        }
        if (pending.containsKey(56)) {
            addresses.otherMiddleName = (String) pending.get(56);
            pending.remove(56);
        }
        if (pending.containsKey(59)) {
            addresses.otherNickName = (String) pending.get(59);
            pending.remove(59);
        }
        if (pending.containsKey(54)) {
            addresses.otherFormattedName = (String) pending.get(54);
            pending.remove(54);
        }
        if (pending.containsKey(64)) {
            addresses.url = (String) pending.get(64);
            pending.remove(64);
        }
        if (pending.containsKey(61)) {
            addresses.email = (String) pending.get(61);
            pending.remove(61);
        }
        if (pending.containsKey(63)) {
            addresses.address = (String) pending.get(63);
            pending.remove(63);
        }
        if (pending.containsKey(62)) {
            addresses.phoneNumber = (String) pending.get(62);
            pending.remove(62);
        }
        if (pending.containsKey(65)) {
            addresses.notes = (String) pending.get(65);
            pending.remove(65);
        }
        // Key 60 is removed without being kept, so it never reaches values.
        if (pending.containsKey(60)) {
            pending.get(60);
            pending.remove(60);
        }

        // Remaining keys, such as 13, 19 or 23 from parseResponse, land in values, where writeTo2
        // reads them with getValue. This completes the path from WBXML input through the pending
        // table back to WBXML output.
        IntegerEnumeration j = this.pendingValues.keyEnumeration();
        while (j.hasMoreElements()) {
            int i = j.nextInt();
            Object o = this.pendingValues.get(i);
            values.put(i, o);
        }
    }

    /**
     * Shows the entry id, the index (-1 after reset) and the key-1 name, which is "" until
     * applyPending supplies one.
     */
    final public String toString() {
        StringBuffer buf = new StringBuffer("Contact ID: ");
        buf.append(uid).append("/").append(index).append(", Name: ").append(this.getValue(1));
        return buf.toString();
    }

    /**
     * The method maps PIM API field names to internal ActiveSync handler field
     * IDs. if multiple ActiveSync fields can be set in a PIM API field, more
     * fieldIDs must be returned
     * 
     * @param list the list whose supported attributes are checked
     * @param fieldname the PIM field id
     * @return int[]
     */
    static public int[] getFieldIdsFor(PIMList list, int fieldname) {
        // Returns the WBXML tag ids that depend on a PIM field. An empty array means no tag is
        // tied to it. For ADDR, home tags are added only when the list supports the home
        // attribute.
        switch (fieldname) {
        case Contact.ADDR:
            if (list.isSupportedAttribute(Contact.ADDR, Contact.ATTR_HOME)) {
                return new int[] { 293, 289, 292, 290, 291, 273, 269, 272, 270, 271 };
            }
            return new int[] { 273, 269, 272, 270, 271 };

        case Contact.BIRTHDAY:
            return new int[] { 264 };

        case Contact.CLASS:
            return new int[0];

        case Contact.EMAIL:
            return new int[] { 283, 284, 285 };

        case Contact.FORMATTED_ADDR:
            return new int[0];

        case Contact.FORMATTED_NAME:
            return new int[0];

        case Contact.NAME:
            return new int[] { 287, 298, 297 };

        case Contact.NICKNAME:
            return new int[0];

        case Contact.NOTE:
            return new int[0];

        case Contact.ORG:
            return new int[] { 281 };

        case Contact.PHOTO:
            return new int[] { 316 };

        case Contact.PHOTO_URL:
            return new int[0];

        case Contact.PUBLIC_KEY:
            return new int[0];

        case Contact.PUBLIC_KEY_STRING:
            return new int[0];

        case Contact.REVISION:
            return new int[0];

        case Contact.TEL: {
            Vector result = new Vector();
            // Tags are added in this fixed order, one per supported TEL attribute. A list
            // supporting only ATTR_WORK and ATTR_MOBILE gives {275, 299}.
            if (list.isSupportedAttribute(Contact.TEL, Contact.ATTR_WORK)) {
                result.addElement(new Integer(275));
            }
            if (list.isSupportedAttribute(Contact.TEL, Contact.ATTR_FAX)) {
                result.addElement(new Integer(274));
            }
            if (list.isSupportedAttribute(Contact.TEL, Contact.ATTR_HOME)) {
                result.addElement(new Integer(295));
            }
            if (list.isSupportedAttribute(Contact.TEL, Contact.ATTR_MOBILE)) {
                result.addElement(new Integer(299));
            }
            if (list.isSupportedAttribute(Contact.TEL, 16777216)) {
                result.addElement(new Integer(288));
            }
            if (list.isSupportedAttribute(Contact.TEL, 33554432)) {
                result.addElement(new Integer(268));
            }
            if (list.isSupportedAttribute(Contact.TEL, Contact.ATTR_PAGER)) {
                result.addElement(new Integer(306));
            }
            if (list.isSupportedAttribute(Contact.TEL, Contact.ATTR_ASST)) {
                result.addElement(new Integer(263));
            }
            if (list.isSupportedAttribute(Contact.TEL, Contact.ATTR_AUTO)) {
                result.addElement(new Integer(276));
            }
            // The Vector holds Integer objects, so they are unboxed one by one into the int array
            // that is returned.
            int[] fieldids = new int[result.size()];

            for (int i = 0; i < fieldids.length; i++) {
                fieldids[i] = ((Integer) result.elementAt(i)).intValue();
            }
            return fieldids;
        }
        case Contact.TITLE:
            return new int[] { 310 };

        case Contact.UID:
            return new int[0];

        case Contact.URL:
            return new int[] { 311 };

        default:
            return new int[0];
        }
    }

    /** Throws the given throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast to T is never checked, so a checked exception passes through
        // without being declared. Callers write "throw sneakyThrow(...)" so the compiler treats
        // the statement as ending. The declared RuntimeException result is never actually
        // returned.
        throw (T) thrown;
    }

}

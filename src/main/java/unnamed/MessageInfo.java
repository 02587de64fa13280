package unnamed;

import com.melreno.mail.Address;

import java.util.Date;
import java.util.Vector;

/**
 * Represents a brief description of a Message: its addresses, subject,
 * folder, dates, flags, size and a plain-text body.
 * <P>
 * The date values are stored as <code>Date</code> instances.
 *
 */
public final class MessageInfo {

    /**
     * The From address
     */
    public String from;

    /**
     * The set of To addresses as <code>Address</code>es
     */
    public Vector toAddresses;

    /**
     * The set of Cc addresses as <code>Address</code>es
     */
    public Vector ccAddresses;

    /**
     * The set of Bcc addresses as <code>Address</code>es
     */
    public Vector bccAddresses;

    /**
     * The subject of this mail
     */
    public String subject;

    /**
     * The URI of the folder of this message
     */
    public String folder;

    /**
     * The date sent of this mail
     */
    public Date dateSent;

    /**
     * The date received of this mail
     */
    public Date dateReceived;

    /**
     * The priority
     */
    public int priority;

    /**
     * The read / unread status
     */
    public boolean read;

    /**
     * The deleted status
     */
    public boolean deleted;

    /**
     * The size in bytes
     */
    public int size;

    /**
     * A plain-text version of the body stripped from all HTML
     */
    public String body;

    /**
     * The address lists start empty rather than null, so the validity checks can iterate them
     * directly.
     */
    public MessageInfo() {
        toAddresses = new Vector();
        ccAddresses = new Vector();
        bccAddresses = new Vector();
    }

    /**
     * Checks if there are any obvious problems with the addresses
     * that might have been entered by the user.
     */
    public final boolean hasValidAddresses() {
        // Checks To, then Cc, then Bcc, and returns false at the first list holding an invalid
        // address.
        if(!allAddressesValid(toAddresses)) {
            return  false;
        } else if (!allAddressesValid(ccAddresses)) {
            return false;
        } else {
            return allAddressesValid(bccAddresses);
        }
    }

    /**
     * Every element must be an Address, or a ClassCastException is thrown. An empty list counts as
     * valid, and the scan stops at the first invalid address.
     */
    public static boolean allAddressesValid(Vector addrList) {
        int x = addrList.size();
        Address addr;
        for (int i = 0; i < x; i++) {
            addr = (Address) addrList.elementAt(i);
            if(!addr.isValid()) {
                return false;
            }
        }
        return true;
    }
}

package unnamed;

import com.melreno.mail.Address;
import com.melreno.mail.Message;

import java.util.Vector;

/**
 * Accepts messages whose subject, or a sender or recipient address, contains a
 * provided substring case-insensitively.
 */
public final class SubstringMessageFilter implements ItemFilter
{
    // When true the sender is compared; otherwise the first recipient.
    public static boolean useSubjectOnly = true;

    /**
     * Stored lowercased once, so each check only lowercases the message side. Example: "Bob"
     * matches "BOB@example".
     */
    private String substring;

    /**
     * Constructs a filter that accepts messages containing the specified string.
     * 
     * @param substring The substring to look for.  Must not be null.
     */
    public SubstringMessageFilter(String substring)
    {
        if(substring == null)
        {
            throw new NullPointerException("substring");
        }

        this.substring = substring.toLowerCase();
    }


    /**
     * Returns true if the subject, or else the chosen address (email, or display name if the
     * email is blank), contains the substring case-insensitively.
     */
    public final boolean accepts(Object object)
    {
        String subject;
        Message msg;

        if(object == null)
        {
            return false;
        }
        else if(object instanceof Message)
        {
            msg = (Message) object;
        }
        else if(object instanceof ImageRowRenderer)
        {
            msg = ((ImageRowRenderer) object).getMessage();
        }
        else
        {
            // Any object other than a Message or an ImageRowRenderer is rejected with an exception
            // rather than false.
            throw new IllegalArgumentException("item not of type ContactItem");
        }

        // check the subject.
        subject = msg.getSubject();

        if(subject.toLowerCase().indexOf(substring) >= 0)
        {
            return true;
        }

        String compareString;
        Vector addresses;
        // The flag is static, so changing it affects every filter instance.
        if(useSubjectOnly)
        {
            if(!StringUtil3.isWhitespaceOnly(compareString = msg.getFrom().getEmail()))
            {
                // use the email address
            }
            else if(!StringUtil3.isWhitespaceOnly(compareString = msg.getFrom().getDisplayName()))
            {
                // use the display name
            }
            else
            {
                compareString = "";
            }
        }
        else if((addresses = msg.getRecipients()).size()>0) 
        {
            // Use the first address in the list for the comparison.
            Address addr;           
            // Uses the first recipient's email, else falls back to the sender's display name.
            if(!StringUtil3.isWhitespaceOnly(compareString = (addr = (Address) addresses.elementAt(0)).getEmail()))
            {
                // use the email address
            }
            else if(!StringUtil3.isWhitespaceOnly(compareString = msg.getFrom().getDisplayName()))
            {
                // use the sender's display name
            }
            else
            {
                compareString = "";
            }
        }
        else
        {
            compareString = "";
        }
        

        // if neither matched, reject.
        if(compareString.toLowerCase().indexOf(substring) >= 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Gets a string describing this filter.
     */
    public final String toString()
    {
        return "SubstringMatchingItemFilter!" + substring;
    }
}

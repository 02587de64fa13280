/*
 * Writes the model's contact into the device address book on a background thread and reports
 * progress through ContactModel.setSaveState so the viewer can show it. It marks the save in
 * progress, opens the contact list, and stops with SAVE_CLASH when StringUtil.findContact matches
 * host, port and folder. Otherwise it fills each supported field that has a non-blank value,
 * commits, and reports SAVE_OK. A PIMException reports SAVE_ERROR, and a list that was opened is
 * closed in the finally block.
 */
package unnamed;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

final class SaveContactTask implements Runnable
{
    private final ContactModel model;

    SaveContactTask(ContactModel contactModel)
    {
        model = contactModel;
    }

    public final void run()
    {
        ContactList contactList = null;

        try
        {
            model.setSaveState(ContactModel.SAVE_INPROGRESS);

            // If opening throws, contactList stays null and the finally block skips close.
            contactList = (ContactList) PIM.getInstance().openPIMList(1, 3);
            Contact existingContact = StringUtil.findContact(contactList, model.contact.host, model.contact.port, model.contact.folder);

            if(existingContact != null)
            {
                model.setSaveState(ContactModel.SAVE_CLASH);
            }
            else
            {
                String server;
                Contact contact = contactList.createContact();

                // Set contact fields
                if(contactList.isSupportedField(106))
                {
                    // Create new field array
                    String[] fields = new String[contactList.stringArraySize(106)];

                    // Host goes into index 1 and port into index 0.
                    if(model.contact.host != null)
                        fields[1] = model.contact.host;

                    if(model.contact.port != null)
                        fields[0] = model.contact.port;

                    contact.addStringArray(106, 0, fields);
                }

                // Blank values are skipped so that no empty fields are stored.
                if(contactList.isSupportedField(116) && !StringUtil3.isBlank(model.contact.mailbox))
                    contact.addString(116, 0, model.contact.mailbox);

                if(contactList.isSupportedField(109) && !StringUtil3.isBlank(model.contact.folder))
                    contact.addString(109, 512, model.contact.folder);

                // Field 115 takes up to three values under attributes 512, 8 and 16. Each value is
                // normalized and added only when its attribute is supported and the result is not
                // blank.
                if(contactList.isSupportedField(115))
                {
                    server = StringUtil.normalize(model.contact.server);
                    if(contactList.isSupportedAttribute(115, 512))
                    {
                        if(!StringUtil3.isBlank(server))
                            contact.addString(115, 512, server);
                    }

                    // server is reused as a scratch variable for each normalized value.
                    server = StringUtil.normalize(model.contact.protocol);
                    if(contactList.isSupportedAttribute(115, 8))
                    {
                        if(!StringUtil3.isBlank(server))
                            contact.addString(115, 8, server);
                    }

                    server = StringUtil.normalize(model.contact.path);
                    if(contactList.isSupportedAttribute(115, 16))
                    {
                        if(!StringUtil3.isBlank(server))
                            contact.addString(115, 16, server);
                    }
                }

                if(contactList.isSupportedField(103) && !StringUtil3.isBlank(model.contact.email))
                    contact.addString(103, 0, model.contact.email);

                // Commit the contact
                contact.commit();

                // Reported only after commit returns; a failing commit throws PIMException and
                // ends in SAVE_ERROR.
                model.setSaveState(ContactModel.SAVE_OK);
            }
        }
        catch(PIMException e)
        {
            model.setSaveState(ContactModel.SAVE_ERROR);
            Log.errorWithCause("Failed to save contact from GAL search", e);
        }
        finally
        {
            // A close failure is only logged, so it cannot change the state already reported.
            try
            {
                if(contactList != null)
                    contactList.close();
            }
            catch(PIMException e)
            {
                Log.errorWithCause("Couldn't close contact list", e);
            }
        }
    }
}

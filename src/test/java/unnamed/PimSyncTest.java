package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.RepeatRule;

import org.junit.BeforeClass;
import org.junit.Test;

import com.melreno.airsync.api.ChangeRecord;
import com.nokia.mid.s40.io.LocalMessageConnector;

/**
 * Server items (as the Sync response's ApplicationData) go through the handlers and the PIM list
 * store into the phone's lists, and phone changes come back as change records.
 */
public class PimSyncTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Emulator.start();
        new LocalMessageConnector().registerImplementation(null);
    }

    /** A parser standing on the ApplicationData written by w. */
    private static WbxmlParser parser(ByteArrayOutputStream out)
    {
        WbxmlParser p = new WbxmlParser(new ByteArrayInputStream(out.toByteArray()));
        p.readNext();
        return p;
    }

    private static String find(ByteArrayOutputStream out, int tag)
    {
        WbxmlParser p = new WbxmlParser(new ByteArrayInputStream(out.toByteArray()));
        while(p.readNext())
            if(p.getNodeType() == 1 && p.getFullTagId() == tag && p.readNext())
                return p.getText();
        return null;
    }

    @Test
    public void contactArrivesAndPhoneChangeGoesBack() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlWriter w = new WbxmlWriter(out);
        w.writeStartTag(29);
        w.writeAttribute(287, "Ann");
        w.writeAttribute(297, "Lee");
        w.writeAttribute(281, "Acme");
        w.writeAttribute(283, "ann@example.com");
        w.writeAttribute(299, "+447700900001");
        w.writeAttribute(293, "1 High Street");
        w.writeAttribute(289, "Leeds");
        w.writeAttribute(291, "LS1 1AA");
        w.writeEndTag();
        ContactConverter server = new ContactConverter();
        server.parseResponse(parser(out));
        ContactList list = (ContactList)PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
        PimListStore store = new PimListStore(list, false, new Date());
        store.open(true, false);
        String uid = store.saveItem(server);
        Vector synced = new Vector();
        synced.addElement(uid);
        store.recordUpdatedUids(synced, false);

        Contact c = (Contact)store.findItem(uid);
        assertEquals("Ann", c.getStringArray(Contact.NAME, 0)[Contact.NAME_GIVEN]);
        assertEquals("Lee", c.getStringArray(Contact.NAME, 0)[Contact.NAME_FAMILY]);
        assertEquals("ann@example.com", c.getString(Contact.EMAIL, 0));
        assertEquals("+447700900001", c.getString(Contact.TEL, 0));
        assertEquals(Contact.ATTR_MOBILE, c.getAttributes(Contact.TEL, 0));
        assertEquals("Leeds", c.getStringArray(Contact.ADDR, 0)[Contact.ADDR_LOCALITY]);

        c.setString(Contact.TEL, 0, Contact.ATTR_MOBILE, "+447700900002");
        c.commit();
        Vector changes = store.getChanges(1, false, 0, 0);
        assertEquals(1, changes.size());
        ChangeRecord change = (ChangeRecord)changes.elementAt(0);
        assertEquals(0, change.getState());
        PimItemHandler sent = store.readItem((PIMItem)change.getData());
        ((ContactConverter)sent).applyPending();
        sent.addItem(list, (PIMItem)change.getData());
        out = new ByteArrayOutputStream();
        sent.writeTo2(new WbxmlWriter(out), new com.melreno.airsync.api.ServerInfo());
        assertEquals("+447700900002", find(out, 299));
        assertEquals("Lee", find(out, 297));
        store.close();
    }

    @Test
    public void weeklyEventWithExceptionArrives() throws Exception
    {
        TimeZoneRepository zones = new TimeZoneRepository();
        String london = zones.getTimeZoneInfo("London");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlWriter w = new WbxmlWriter(out);
        w.writeStartTag(29);
        w.writeAttribute(1029, london);
        w.writeAttribute(1063, "20240105T090000Z");
        w.writeAttribute(1042, "20240105T093000Z");
        w.writeAttribute(1062, "Standup");
        w.writeAttribute(1064, "abc");
        w.writeStartTag(1051);
        w.writeAttribute(1052, "1");
        w.writeAttribute(1055, "1");
        w.writeAttribute(1056, "32");
        w.writeEndTag();
        w.writeStartTag(1044);
        w.writeStartTag(1043);
        w.writeAttribute(1046, "20240112T090000Z");
        w.writeAttribute(1063, "20240112T110000Z");
        w.writeAttribute(1042, "20240112T113000Z");
        w.writeAttribute(1062, "Standup moved");
        w.writeEndTag();
        w.writeEndTag();
        w.writeEndTag();
        Event2 event = new Event2(zones);
        event.parseResponse(parser(out));
        assertTrue(ChangeSyncer.getInstance().isSyncable(event));
        EventList list = (EventList)PIM.getInstance().openPIMList(PIM.EVENT_LIST, PIM.READ_WRITE);
        PimListStore store = new PimListStore(zones, list, false, new Date());
        store.open(true, false);
        Event master = (Event)store.findItem(store.saveItem(event));
        Vector exceptions = event.getPendingExceptions();
        assertEquals(1, exceptions.size());
        Event moved = (Event)store.findItem(store.saveItem((Event2)exceptions.elementAt(0)));

        RepeatRule rule = master.getRepeat();
        assertEquals(RepeatRule.WEEKLY, rule.getInt(RepeatRule.FREQUENCY));
        assertEquals(RepeatRule.FRIDAY, rule.getInt(RepeatRule.DAY_IN_WEEK));
        Enumeration except = rule.getExceptDates();
        assertEquals(1705050000000L, ((Date)except.nextElement()).getTime());
        assertEquals(1704445200000L, master.getDate(Event.START, 0));
        assertEquals(1705057200000L, moved.getDate(Event.START, 0));
        assertEquals("Standup moved", moved.getString(107, 0));
        Event2 kept = (Event2)store.readItem(master);
        assertEquals(london, kept.getTimeZoneName());
        assertTrue(zones.getTimeZoneFromInfo(kept.getTimeZoneName()).useDaylightTime());
        store.close();
    }

    /** A contact changed on the phone makes the contacts client ask for a sync. */
    @Test
    public void phoneContactChangePromptsSync() throws Exception
    {
        final int[] requests = new int[1];
        SubscriptionListener listener = new SubscriptionListener()
        {
            public void onSyncRequested()
            {
                requests[0]++;
            }
        };
        ContactsSapiClient client = new ContactsSapiClient();
        client.addListener(listener);
        ContactList list = (ContactList)PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
        Contact c = list.createContact();
        c.addString(Contact.EMAIL, PIMItem.ATTR_NONE, "bob@example.com");
        c.commit();
        Thread.sleep(1500);
        client.removeListener(listener);
        assertTrue(requests[0] > 0);
    }
}

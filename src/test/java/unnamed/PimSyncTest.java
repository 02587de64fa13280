/*
 * Each test here puts server items on disk as plain text files under the account's folder, syncs
 * one collection into the emulator's contact or event list, and checks the resulting PIM fields.
 * Tests that cover the return path then edit the item on the phone, let the collection detect the
 * change, sync again and read the server file back. The server, its data directory and one engine
 * are built once for the whole class and shared. Items and PIM entries therefore pile up across
 * tests, so each test finds its item by a string no other test uses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.RepeatRule;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Contacts, calendar and directory search against the stand-in server on loopback, from the step
 * behind the licence check (the collections are driven as SynchronizingState does once it
 * passes), into the PIM stand-in; the phone's local services through the localmsg stand-in.
 */
public class PimSyncTest
{
    /**
     * Holds the running server and its data directory; the server is stopped once after all tests.
     */
    private static StandIn standIn;
    private static Path data;
    /**
     * One engine for every test in the class, built for account "test0002" with password "secret".
     */
    private static AirSyncService engine;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // The emulator starts once for the class, before any test opens a PIM list.
        Emulator.start();
        Translations.setInMemory(true);
        standIn = new StandIn();
        data = standIn.data;
        engine = standIn.engine("secret", "test0002");
        engine.settings.resetServerInfo();
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        standIn.server.stop();
    }

    /**
     * Writes one server item as a text file under the account's folder. mkdirs creates the folder
     * on first use and does nothing later. Writing the same name again replaces the item's text.
     */
    private static void item(String folder, String name, String text) throws Exception
    {
        File dir = data.resolve("alice@example.com/" + folder).toFile();
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8"));
    }

    private static ContactsSyncStore contacts() throws Exception
    {
        ContactsSyncStore contacts = new ContactsSyncStore(engine,
            (ContactList)PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE));
        // The folder sync runs before setSyncOnly and any collection sync, so the store has the
        // server's folders to sync against.
        contacts.performFolderSync();
        contacts.setSyncOnly(null, false);
        return contacts;
    }

    @Test
    public void contactArrivesAndPhoneChangeGoesBack() throws Exception
    {
        item("Contacts", "ann.txt", "FirstName: Ann\nLastName: Lee\nCompanyName: Acme\nEmail1Address: ann@example.com\n"
            + "MobilePhoneNumber: +447700900001\nHomeAddressStreet: 1 High Street\nHomeAddressCity: Leeds\n");
        ContactsSyncStore contacts = contacts();
        // The first sync of the collection brings the server item into the phone's contact list.
        contacts.syncCollection(null, true, 0, 0, false);

        ContactList list = (ContactList)PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
        // items(String) returns the items with a field containing the string, so the unique email
        // address finds only Ann.
        Contact c = (Contact)list.items("ann@example.com").nextElement();
        assertEquals("Ann", c.getStringArray(Contact.NAME, 0)[Contact.NAME_GIVEN]);
        assertEquals("Lee", c.getStringArray(Contact.NAME, 0)[Contact.NAME_FAMILY]);
        assertEquals("+447700900001", c.getString(Contact.TEL, 0));
        // The whole attribute value is compared, so MobilePhoneNumber must arrive as TEL carrying
        // ATTR_MOBILE and no other attribute bit.
        assertEquals(Contact.ATTR_MOBILE, c.getAttributes(Contact.TEL, 0));
        assertEquals("Leeds", c.getStringArray(Contact.ADDR, 0)[Contact.ADDR_LOCALITY]);

        c.setString(Contact.TEL, 0, Contact.ATTR_MOBILE, "+447700900002");
        c.commit();
        // loadChanges must report the committed edit as a change, or the next sync would send
        // nothing back.
        assertTrue(contacts.loadChanges());
        contacts.syncCollection(null, true, 0, 0, false);
        // The server file is read back after the second sync to prove the new number went up.
        String onServer = new String(Files.readAllBytes(data.resolve("alice@example.com/Contacts/ann.txt")), "UTF-8");
        assertTrue(onServer, onServer.contains("+447700900002"));
    }

    /** A phone that keeps no work number still sends the contact's second business number back. */
    @Test
    public void secondBusinessNumberSurvivesAPhoneWithoutWorkNumbers() throws Exception
    {
        item("Contacts", "bea.txt", "FirstName: Bea\nLastName: Moss\nEmail1Address: bea@example.com\n"
            + "Business2PhoneNumber: +441130000002\nMobilePhoneNumber: +447700900003\n");
        final ContactList list = (ContactList)PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
        // A reflective proxy over the real list answers false when isSupportedAttribute is asked
        // about ATTR_WORK (args[1] is the attribute argument) and passes every other call to the
        // real list. To the store, the phone then keeps no work numbers.
        ContactList phone = (ContactList)Proxy.newProxyInstance(ContactList.class.getClassLoader(),
            new Class[] { ContactList.class }, (proxy, method, args) -> method.getName().equals("isSupportedAttribute")
                && args[1].equals(Contact.ATTR_WORK) ? Boolean.FALSE : method.invoke(list, args));
        // Only the store sees the proxy; the test reads and edits through the real list.
        ContactsSyncStore contacts = new ContactsSyncStore(engine, phone);
        contacts.performFolderSync();
        contacts.setSyncOnly(null, false);
        contacts.syncCollection(null, true, 0, 0, false);

        Contact c = (Contact)list.items("bea@example.com").nextElement();
        c.setString(Contact.TEL, 0, Contact.ATTR_MOBILE, "+447700900004");
        c.commit();
        assertTrue(contacts.loadChanges());
        contacts.syncCollection(null, true, 0, 0, false);
        String onServer = new String(Files.readAllBytes(data.resolve("alice@example.com/Contacts/bea.txt")), "UTF-8");
        // The edited mobile number and the untouched Business2PhoneNumber line must both appear in
        // the server text.
        assertTrue(onServer, onServer.contains("+447700900004") && onServer.contains("Business2PhoneNumber: +441130000002"));
    }

    @Test
    public void weeklyEventWithExceptionArrives() throws Exception
    {
        String london = new TimeZoneRepository().getTimeZoneInfo("London");
        // Type 1 with DayOfWeek 32 is a weekly rule, read as Friday in the asserts below. The
        // single exception moves one occurrence two hours later and gives it a new subject.
        item("Calendar", "standup.txt", "Timezone: " + london + "\nStartTime: 20240105T090000Z\nEndTime: 20240105T093000Z\n"
            + "Subject: Standup\nUID: abc\nRecurrence:\n  Type: 1\n  Interval: 1\n  DayOfWeek: 32\n"
            + "Exceptions:\n  Exception:\n    ExceptionStartTime: 20240112T090000Z\n    StartTime: 20240112T110000Z\n"
            + "    EndTime: 20240112T113000Z\n    Subject: Standup moved\n");
        EventList list = (EventList)PIM.getInstance().openPIMList(PIM.EVENT_LIST, PIM.READ_WRITE);
        CalendarSync calendar = new CalendarSync(engine, list);
        calendar.performFolderSync();
        calendar.setSyncOnly(null, false);
        calendar.syncCollection(null, true, 0, 0, false);

        Event master = (Event)list.items("Standup").nextElement();
        Event moved = (Event)list.items("Standup moved").nextElement();
        RepeatRule rule = master.getRepeat();
        assertEquals(RepeatRule.WEEKLY, rule.getInt(RepeatRule.FREQUENCY));
        assertEquals(RepeatRule.FRIDAY, rule.getInt(RepeatRule.DAY_IN_WEEK));
        Enumeration except = rule.getExceptDates();
        // The except date is the exception's original start, 1705050000000 ms. That is the master
        // start 1704445200000 plus one week (604800000). The moved event starts 7200000 ms, two
        // hours, after it.
        assertEquals(1705050000000L, ((Date)except.nextElement()).getTime());
        assertEquals(1704445200000L, master.getDate(Event.START, 0));
        assertEquals(1705057200000L, moved.getDate(Event.START, 0));
        // Reading the master back through PimListStore shows that the London time zone name was
        // kept with the event.
        PimListStore store = new PimListStore(new TimeZoneRepository(), list, false, new Date());
        store.open(true, false);
        assertEquals(london, ((Event2)store.readItem(master)).getTimeZoneName());
        store.close();

        master.addString(103, PIMItem.ATTR_NONE, "Room 4"); // Event.LOCATION
        master.commit();
        // fetchChanges must notice the added location before the sync can send it.
        assertTrue(calendar.fetchChanges());
        calendar.syncCollection(null, true, 0, 0, false);
        String onServer = new String(Files.readAllBytes(data.resolve("alice@example.com/Calendar/standup.txt")), "UTF-8");
        // The server copy keeps the original start and recurrence along with the new location.
        assertTrue(onServer, onServer.contains("Location: Room 4") && onServer.contains("StartTime: 20240105T090000Z"));
        assertTrue(onServer, onServer.contains("Subject: Standup") && onServer.contains("DayOfWeek: 32"));
    }

    /** A weekly event limited by a count but naming no weekday repeats on its own day. */
    @Test(timeout = 60000)
    public void weeklyEventWithCountAndNoDaysArrives() throws Exception
    {
        String london = new TimeZoneRepository().getTimeZoneInfo("London");
        // There are three occurrences and no DayOfWeek, so the days come from the StartTime alone.
        item("Calendar", "review.txt", "Timezone: " + london + "\nStartTime: 20240108T140000Z\nEndTime: 20240108T150000Z\n"
            + "Subject: Review\nUID: def\nRecurrence:\n  Type: 1\n  Interval: 1\n  Occurrences: 3\n");
        EventList list = (EventList)PIM.getInstance().openPIMList(PIM.EVENT_LIST, PIM.READ_WRITE);
        CalendarSync calendar = new CalendarSync(engine, list);
        calendar.performFolderSync();
        calendar.setSyncOnly(null, false);
        calendar.syncCollection(null, true, 0, 0, false);

        RepeatRule rule = ((Event)list.items("Review").nextElement()).getRepeat();
        assertEquals(RepeatRule.WEEKLY, rule.getInt(RepeatRule.FREQUENCY));
        // END is the first EndTime, 1704726000000, plus two weeks (1209600000), which gives
        // 1705935600000, the end of the third weekly occurrence. The timeout fails the test
        // instead of letting it hang if the occurrences never end.
        assertEquals(1705935600000L, rule.getDate(RepeatRule.END));
    }

    /**
     * Writes an event at a fixed start with the given Recurrence block, whose lines must be
     * indented two spaces. It syncs the event in and returns the collection so a later change can
     * be sent back. The name serves as file name, subject and UID.
     */
    private static CalendarSync calendar(EventList list, String name, String rule) throws Exception
    {
        item("Calendar", name + ".txt", "Timezone: " + new TimeZoneRepository().getTimeZoneInfo("London")
            + "\nStartTime: 20240314T100000Z\nEndTime: 20240314T110000Z\nSubject: " + name + "\nUID: " + name
            + "\nRecurrence:\n" + rule);
        CalendarSync calendar = new CalendarSync(engine, list);
        calendar.performFolderSync();
        calendar.setSyncOnly(null, false);
        calendar.syncCollection(null, true, 0, 0, false);
        return calendar;
    }

    /** Sends the phone's change of the named event's repeat rule and returns the event on the server. */
    private static String changeRepeat(CalendarSync calendar, EventList list, String name, RepeatRule rule) throws Exception
    {
        // The first item whose fields contain the name; the callers give distinct names.
        Event event = (Event)list.items(name).nextElement();
        event.setRepeat(rule);
        event.commit();
        // The committed repeat change must be detected before the sync sends it.
        assertTrue(calendar.fetchChanges());
        calendar.syncCollection(null, true, 0, 0, false);
        return new String(Files.readAllBytes(data.resolve("alice@example.com/Calendar/" + name + ".txt")), "UTF-8");
    }

    /** A daily rule on weekdays that names no interval arrives as a weekly rule on those days. */
    @Test
    public void dailyWeekdayEventWithoutIntervalArrives() throws Exception
    {
        EventList list = (EventList)PIM.getInstance().openPIMList(PIM.EVENT_LIST, PIM.READ_WRITE);
        // DayOfWeek 62 is 2+4+8+16+32, the bits the assert below expects as Monday through Friday.
        calendar(list, "Weekdays", "  Type: 0\n  DayOfWeek: 62\n");
        RepeatRule rule = ((Event)list.items("Weekdays").nextElement()).getRepeat();
        assertEquals(RepeatRule.WEEKLY, rule.getInt(RepeatRule.FREQUENCY));
        assertEquals(RepeatRule.MONDAY | RepeatRule.TUESDAY | RepeatRule.WEDNESDAY | RepeatRule.THURSDAY
            | RepeatRule.FRIDAY, rule.getInt(RepeatRule.DAY_IN_WEEK));
    }

    /** A weekly rule the phone keeps without days goes back without days, not as every day. */
    @Test
    public void weeklyEventWithoutDaysGoesBackWithoutDays() throws Exception
    {
        EventList list = (EventList)PIM.getInstance().openPIMList(PIM.EVENT_LIST, PIM.READ_WRITE);
        CalendarSync calendar = calendar(list, "Planning", "  Type: 1\n  Interval: 1\n");
        RepeatRule rule = new RepeatRule();
        rule.setInt(RepeatRule.FREQUENCY, RepeatRule.WEEKLY);
        // The asserted date digits are the UTC day of this END value.
        rule.setDate(RepeatRule.END, 1712829600000L);
        String onServer = changeRepeat(calendar, list, "Planning", rule);
        // The rule must go back as weekly with its end date and no DayOfWeek line.
        assertTrue(onServer, onServer.contains("Type: 1") && onServer.contains("20240411") && !onServer.contains("DayOfWeek"));
    }

    /** A yearly rule the phone keeps as a month and a day of the month goes back as that fixed date. */
    @Test
    public void yearlyEventOnAFixedDateGoesBackOnThatDate() throws Exception
    {
        EventList list = (EventList)PIM.getInstance().openPIMList(PIM.EVENT_LIST, PIM.READ_WRITE);
        // The month and day match the StartTime's own month and day.
        CalendarSync calendar = calendar(list, "Founders", "  Type: 5\n  DayOfMonth: 14\n  MonthOfYear: 3\n");
        RepeatRule rule = new RepeatRule();
        rule.setInt(RepeatRule.FREQUENCY, RepeatRule.YEARLY);
        rule.setInt(RepeatRule.MONTH_IN_YEAR, RepeatRule.MARCH);
        rule.setInt(RepeatRule.DAY_IN_MONTH, 14);
        String onServer = changeRepeat(calendar, list, "Founders", rule);
        assertTrue(onServer, onServer.contains("Type: 5") && onServer.contains("DayOfMonth: 14") && onServer.contains("MonthOfYear: 3"));
    }

    @Test
    public void directoryEntryIsFoundAndSavedToPhone() throws Exception
    {
        ScreenState search = new ScreenState();
        search.query = "carol";
        search.setEndIndex(19);
        // A new contacts store, after its folder sync, runs the directory search for "carol";
        // exactly one match is expected.
        contacts().searchGal(search);
        assertEquals(1, search.contacts.size());
        ContactModel model = new ContactModel();
        // Each search result is an AccountSettings, which the model holds as its contact.
        model.contact = (AccountSettings)search.contacts.elementAt(0);
        assertEquals("carol@example.com", model.contact.email);

        // The task runs on this thread, so saveState is final once run returns.
        new SaveContactTask(model).run();
        assertEquals(ContactModel.SAVE_OK, model.saveState);
        ContactList list = (ContactList)PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
        Contact c = (Contact)list.items("carol@example.com").nextElement();
        assertEquals("Clark", c.getStringArray(Contact.NAME, 0)[Contact.NAME_FAMILY]);
        assertEquals("Example Ltd", c.getString(Contact.ORG, 0));
    }

    /** A contact changed on the phone makes the contacts client ask for a sync. */
    @Test
    public void phoneContactChangePromptsSync() throws Exception
    {
        // An array gives the anonymous listener a counter it can change.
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
        // The pause gives the client time to notice the commit and call its listeners.
        Thread.sleep(1500);
        // The listener is removed before the assert, so it does not outlive this test.
        client.removeListener(listener);
        assertTrue(requests[0] > 0);
    }
}

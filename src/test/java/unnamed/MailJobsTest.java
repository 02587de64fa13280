/*
 * Drives the mail client end to end against a StandIn server whose account folders are plain
 * directories of message and contact files. start writes test messages into the inbox directory,
 * configures the account and lets the engine's thread settle in its error state. After that, sync
 * calls the engine's sync steps directly. All tests share the static engine, service and inbox,
 * and most of them work on a message subject of their own. UI tests route through
 * ApplicationController and act on the display's thread through Emulator.onDisplay, polling with
 * short sleeps wherever the display answers later.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.melreno.mail.Address;
import com.melreno.mail.DraftMessage;
import com.melreno.mail.Folder;
import com.melreno.mail.Message;
import com.melreno.mail.MessageSummary;
import com.melreno.marja.client.Marja;
import com.melreno.marja.services.data.Collection;
import com.melreno.marja.services.data.SyncSchedule;

/**
 * The mail jobs against the server stand-in, through the engine (AirSyncService2) and MailManager.
 * The engine's own thread stops at the licence check; the tests run the steps that come after it.
 */
public class MailJobsTest
{
    /**
     * Shared by all tests: data is the StandIn's directory tree, url is the base address given to
     * the account and reused by readStates, and inbox is the folder found after the first sync.
     */
    static File data;
    static String url;
    static AirSyncService2 engine;
    static AirSyncService service;
    static Folder inbox;

    @BeforeClass
    public static void start() throws Exception
    {
        Emulator.start();
        // Platform properties the app reads; they are set before new Marja() builds the app.
        System.setProperty("fileconn.dir.photos", "file:///photos/");
        System.setProperty("com.nokia.mid.dateformat", "dd/MM/yyyy");
        System.setProperty("com.nokia.mid.timeformat", "HH:mm");
        new Marja();
        StandIn standIn = new StandIn();
        // Each account is a directory under data with one subdirectory per folder, so the files
        // written below become messages in the test account's inbox.
        data = standIn.data.toFile();
        File alice = new File(data, "alice@example.com/Inbox");
        write(new File(alice, "move.eml"), mail("Move me", "text/plain", "to another folder"));
        write(new File(alice, "delete.eml"), mail("Delete me", "text/plain", "gone soon"));
        write(new File(alice, "remove.eml"), mail("Remove me", "text/plain", "deleted in the reader"));
        write(new File(alice, "read.eml"), mail("Read me", "text/plain", "opened on the phone"));
        write(new File(alice, "unread.eml"), mail("Unread me", "text/plain", "read, then unread"));
        write(new File(alice, "attach.eml"), mail("With attachment", "multipart/mixed; boundary=b1",
                "--b1\r\nContent-Type: text/plain\r\n\r\nsee notes\r\n--b1\r\nContent-Type: text/plain; name=notes.txt\r\n"
                + "Content-Disposition: attachment; filename=notes.txt\r\nContent-Transfer-Encoding: base64\r\n\r\n"
                + "YXR0YWNobWVudCBib2R5\r\n--b1--\r\n"));
        write(new File(alice, "links.eml"), mail("Links", "text/plain", "News:\r\nsee http://www.example.org/news today"));
        // The body is 12000 x characters followed by " the end", which puts the tail far from the
        // start; truncatedBodyIsFetchedInFull expects the first open to lack it.
        write(new File(alice, "long.eml"), mail("Long read", "text/plain", new String(new char[12000]).replace('\0', 'x') + " the end"));
        // An invitation whose organizer is the sender; meetingRequestIsAccepted expects it to
        // parse as a meeting request and its acceptance to reach the sender's inbox and the
        // account's calendar directory.
        write(new File(alice, "meeting.eml"), mail("Planning", "text/calendar; method=REQUEST",
                "BEGIN:VCALENDAR\r\nMETHOD:REQUEST\r\nBEGIN:VEVENT\r\nUID:plan-1\r\nDTSTART:20261215T100000Z\r\n"
                + "DTEND:20261215T110000Z\r\nSUMMARY:Planning\r\nORGANIZER:mailto:bob@example.com\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"));

        SyncAccount2 account = new SyncAccount2();
        // The same address is kept in the static url, which readStates uses to talk to the server
        // as a second client.
        account.url = url = "http://127.0.0.1:" + standIn.server.getPort();
        account.user = "alice@example.com";
        account.password = "secret";
        account.deviceType = "Phone";
        account.deviceId = "mailjobs";
        account.folderId = "alice@example.com";
        account.uploadBufferSize = 5 * 1024;
        account.downloadBufferSize = 10 * 1024;
        account.schedule = new SyncSchedule();
        account.folders.addElement(new Collection("Email", 0, true, 0, 0, false, false));
        account.folders.addElement(new Collection("Contacts", 1, false, 0, 0, false, false));
        account.folders.addElement(new Collection("Calendar", 2, false, 0, 0, false, false));
        // The locator's engine is cast to AirSyncService2; its syncEngine is the AirSyncService
        // whose states and collections the tests call directly.
        engine = (AirSyncService2) ServiceLocator.getEngine();
        engine.setAccount(account);
        engine.start();
        service = engine.syncEngine;
        // Address lookup on, as the app's settings apply it once the engine runs.
        engine.getAddressLookup().scheduleRebuild();
        // A sync asked of the engine runs its thread up to the licence check, which refuses.
        for (int i = 0; i < 100 && service.currentState != service.getErrorState(); i++)
        {
            engine.syncAll();
            Thread.sleep(50);
        }
        assertTrue(service.currentState == service.getErrorState());
        sync();
        // The inbox is looked up by folder type 2 only after a first sync has run the folder sync;
        // the second sync then fills that folder.
        inbox = engine.getMailboxTree().getFolderByType(2);
        sync();
    }

    /** What SynchronizingState does after the licence check: folders, queued work, outbox, inbox. */
    static void sync() throws Exception
    {
        EmailSyncCollection mail = service.getEmailSync();
        // Clearing the server info at the start of every round, as the engine's resetState does,
        // makes each call begin from fresh server information.
        service.getSyncContext().resetServerInfo();
        mail.performFolderSync();
        mail.processFetches();
        mail.processMoves();
        mail.processMeetingResponses();
        // The outbox step runs only when unsent messages exist, and it runs before the collection
        // sync, so mail sent in a test reaches the server within the same call.
        if (service.getOutboxState().store.countUnsent() > 0)
            service.getOutboxState().nextState();
        mail.syncCollection(null, false, 0, 0, false);
    }

    static Message find(Folder folder, String subject)
    {
        // A linear scan of the folder's summaries: the first subject match wins, and null means
        // there is none, which movedAndDeletedMessagesReachTheServer relies on to check that a
        // message has left.
        for (Enumeration e = MailManager.getInstance().getAllSummaries(folder).elements(); e.hasMoreElements();)
        {
            Message m = (Message) e.nextElement();
            if (m.getSubject().equals(subject))
                return m;
        }
        return null;
    }

    /** Opens the message as the reader's route does, fetching the full body when none is stored. */
    static MailMessage open(String subject) throws Exception
    {
        Message summary = find(inbox, subject);
        assertNotNull(subject, summary);
        MailMessage full = engine.getFullMessage(summary.getUid(), inbox);
        // Only one extra sync is tried; if the body is still missing, the result is returned as it
        // is.
        if (full == null || full.getBody() == null)
        {
            sync();
            full = engine.getFullMessage(summary.getUid(), inbox);
        }
        return full;
    }

    @Test
    public void syncedMessageIsListedAndOpensWithItsBody() throws Exception
    {
        StringUtil.initialize();
        MessageListModel list = (MessageListModel) new InboxModel(null, MailManager.getInstance()).getMessageList();
        list.setFolder(inbox);
        list.resume();
        Message listed = null;
        // The list groups rows by day, so the outer loop walks the group keys and the inner loop
        // each group's rows. It keeps the row titled Welcome, a message the StandIn serves
        // although start never writes it.
        for (Enumeration days = list.groupKeys(); days.hasMoreElements();)
            for (Enumeration rows = list.itemsForGroup(days.nextElement()); rows.hasMoreElements();)
            {
                Message m = ((ImageRowRenderer) rows.nextElement()).getMessage();
                if (m.getSubject().equals("Welcome"))
                    listed = m;
            }
        assertNotNull(listed);
        assertTrue(open("Welcome").getBody().indexOf("put into the stand-in server") >= 0);
    }

    @Test
    public void inboxReaderAndComposeScreensShowTheMessage() throws Exception
    {
        ApplicationController app = ApplicationController.getInstance();
        // Each route runs on the display's thread, and the current screen's class is checked after
        // every step: index, open, reply.
        Emulator.onDisplay(() -> app.handleRoute(new RouteRequest(Destination.emailDestination, RouteAction.indexAction, null)));
        assertEquals(EmailInboxView.class, Clock.getInstance(Marja.midlet).getCurrentScreen().getClass());
        SettingsMap args = new SettingsMap().putObject("message", find(inbox, "Welcome")).putObject("folder", inbox);
        Emulator.onDisplay(() -> app.handleRoute(new RouteRequest(Destination.emailDestination, RouteAction.openEmailAction, args)));
        assertEquals(EmailReader.class, Clock.getInstance(Marja.midlet).getCurrentScreen().getClass());
        Emulator.onDisplay(() -> app.handleRoute(new RouteRequest(Destination.emailDestination, RouteAction.replyEmailAction, args)));
        assertEquals(DraftComposeScreen.class, Clock.getInstance(Marja.midlet).getCurrentScreen().getClass());
        assertEquals(1, ((DraftMessageItem) app.getModel()).getDraftMessage().getDisplayState());
    }

    /** Keys that are no shortcut reach the inbox rows: FIRE on the selected row opens its message. */
    @Test
    public void fireOnAnInboxRowOpensTheMessage() throws Exception
    {
        Emulator.onDisplay(() -> ApplicationController.getInstance().handleRoute(new RouteRequest(Destination.emailDestination, RouteAction.indexAction, null)));
        final Clock clock = Clock.getInstance(Marja.midlet);
        PageScreen screen = (PageScreen) clock.getCurrentScreen();
        // The shown list selects its row when the display first paints it; keys come on the display's thread.
        for (int i = 0; i < 100 && screen.itemList.getSelectedChild() == null; i++)
            Thread.sleep(50);
        Emulator.key(Canvas.FIRE);
        // The key is handled on the display's thread, so the screen change is polled for up to
        // five seconds, the same way the selection was.
        for (int i = 0; i < 100 && clock.getCurrentScreen() == screen; i++)
            Thread.sleep(50);
        assertEquals(EmailReader.class, clock.getCurrentScreen().getClass());
    }

    /** A finger drag up over the inbox rows scrolls the list, so the rows move up with it. */
    @Test
    public void dragOverTheInboxRowsScrollsTheList() throws Exception
    {
        Emulator.onDisplay(() -> ApplicationController.getInstance().handleRoute(new RouteRequest(Destination.emailDestination, RouteAction.indexAction, null)));
        final Clock clock = Clock.getInstance(Marja.midlet);
        PageScreen screen = (PageScreen) clock.getCurrentScreen();
        for (int i = 0; i < 100 && !(screen.itemList.getDeepestSelected() instanceof ImageRowRenderer); i++)
            Thread.sleep(50);
        BaseItem row = screen.itemList.getDeepestSelected();
        // The press point is one pixel inside the row's content on the left and two pixels above
        // its content's bottom, so the drag starts on the row itself.
        final int x = row.getAbsoluteX() + row.getContentLeft() + 1;
        final int top = row.getAbsoluteY();
        final int y = top + row.getContentTop() + row.contentHeight - 2;
        // Press and two drags, 4 and then 8 pixels up, run as one display task; afterwards the
        // row's absolute Y must lie above the recorded top.
        Emulator.onDisplay(() -> {
            clock.pointerPressed(x, y);
            clock.pointerDragged(x, y - 4);
            clock.pointerDragged(x, y - 8);
        });
        assertTrue(row.getAbsoluteY() < top);
        // The release comes after the check, ending the gesture so the pointer is not left
        // pressed.
        Emulator.onDisplay(() -> clock.pointerReleased(x, y - 8));
    }

    /**
     * Each inbox row offers the one read-state command that applies to it: 310 (mark read) or 311
     * (mark unread), after the list is reset and after a row's read state changes in place.
     */
    @Test
    public void inboxRowsOfferTheReadStateCommandThatApplies() throws Exception
    {
        Emulator.onDisplay(() -> ApplicationController.getInstance().handleRoute(new RouteRequest(Destination.emailDestination, RouteAction.indexAction, null)));
        // The rows are read once; row ends up as the last message row, whose read state is flipped
        // below.
        BaseItem[] rows = ((EmailInboxView) Clock.getInstance(Marja.midlet).getCurrentScreen()).list.getChildArray();
        ImageRowRenderer row = null;
        for (int i = 0; i < rows.length; i++)
        {
            if (!(rows[i] instanceof ImageRowRenderer))
                continue;
            row = (ImageRowRenderer) rows[i];
            assertOneReadCommand(row);
        }
        boolean unread = row.isUnread();
        // Flips the read state through the engine, then tells MailManager the message changed. The
        // same row object is expected to pick up the change, so it is polled for up to five
        // seconds.
        engine.applyUnreadStatus(row.getMessage().getUid(), inbox, !unread);
        MailManager.getInstance().messagesChanged(inbox, new int[] { row.getMessage().getUid() });
        for (int i = 0; i < 100 && row.isUnread() == unread; i++)
            Thread.sleep(50);
        assertOneReadCommand(row);
    }

    static void assertOneReadCommand(ImageRowRenderer row)
    {
        Vector labels = new Vector();
        for (int c = 0; c < row.commands.size(); c++)
            labels.addElement(((Command4) row.commands.get(c)).getLabel());
        // Taken together, the two assertions mean a row carries exactly one of the two labels,
        // never both and never neither.
        assertEquals(row.isUnread(), labels.contains(Translations.getString(310)));
        assertEquals(!row.isUnread(), labels.contains(Translations.getString(311)));
    }

    /** A read mail deleted in the reader (298, confirmed) is gone from the inbox list the reader goes back to. */
    @Test
    public void messageDeletedInTheReaderLeavesTheInboxList() throws Exception
    {
        final ApplicationController app = ApplicationController.getInstance();
        // The message is marked read before the inbox is shown, because the case under test is a
        // read mail.
        engine.applyUnreadStatus(find(inbox, "Remove me").getUid(), inbox, false);
        Emulator.onDisplay(() -> app.handleRoute(new RouteRequest(Destination.emailDestination, RouteAction.indexAction, null)));
        assertTrue(listed("Remove me"));
        final SettingsMap args = new SettingsMap().putObject("message", find(inbox, "Remove me")).putObject("folder", inbox);
        Emulator.onDisplay(() -> app.handleRoute(new RouteRequest(Destination.emailDestination, RouteAction.openEmailAction, args)));
        // runConfirmAction is applied to the reader on screen; the row's removal is then polled
        // for up to five seconds.
        Emulator.onDisplay(() -> EmailReader.runConfirmAction((EmailReader) Clock.getInstance(Marja.midlet).getCurrentScreen()));
        for (int i = 0; i < 100 && listed("Remove me"); i++)
            Thread.sleep(50);
        assertFalse(listed("Remove me"));
    }

    /** Whether the shown inbox list has a row of that subject. */
    static boolean listed(String subject)
    {
        // Casts the current screen, so this fails unless the inbox view is shown again.
        BaseItem[] rows = ((EmailInboxView) Clock.getInstance(Marja.midlet).getCurrentScreen()).list.getChildArray();
        for (int i = 0; i < rows.length; i++)
            if (rows[i] instanceof ImageRowRenderer && ((ImageRowRenderer) rows[i]).getMessage().getSubject().equals(subject))
                return true;
        return false;
    }

    /**
     * A contact the server sends is offered in a new mail: text typed into To shows its address,
     * and select (FIRE) puts it in the field.
     */
    @Test
    public void newMailOffersTheAddressOfASyncedContact() throws Exception
    {
        // The contact is written into the account's Contacts directory on the server, then pulled
        // in by a folder sync and a collection sync of the contacts store.
        write(new File(data, "alice@example.com/Contacts/gina.txt"), "FirstName: Gina\nLastName: Gray\nEmail1Address: gina@example.com\n");
        service.contactsSync.performFolderSync();
        service.contactsSync.setSyncOnly(null, false);
        service.contactsSync.syncCollection(null, true, 0, 0, false);
        final ApplicationController app = ApplicationController.getInstance();
        Emulator.onDisplay(() -> app.handleRoute(new RouteRequest(Destination.emailDestination, RouteAction.composeEmailAction, new SettingsMap())));
        final AddressField to = (AddressField) ((LabeledGroup) ((PageScreen) Clock.getInstance(Marja.midlet).getCurrentScreen()).getActiveItem()).getSelectedChild();
        // Each round waits, then types "Gi" again and fires the change, for up to 100 rounds,
        // until the field has suggestions.
        for (int i = 0; i < 100 && (to.suggestions == null || to.suggestions.length == 0); i++)
        {
            Thread.sleep(50);
            Emulator.onDisplay(() -> {
                to.setString("Gi");
                to.notifyStateChanged();
            });
        }
        assertEquals("\"Gina Gray\" <gina@example.com>", to.suggestions[0]);
        // FIRE takes the first suggestion into the field.
        Emulator.key(Canvas.FIRE);
        assertEquals("\"Gina Gray\" <gina@example.com>", to.getString());
    }

    /** A recipient typed in a form that doesn't parse as an address stays in the draft as typed. */
    @Test
    public void unparsedRecipientStaysInTheDraft() throws Exception
    {
        Emulator.onDisplay(() -> ApplicationController.getInstance().handleRoute(new RouteRequest(Destination.emailDestination, RouteAction.composeEmailAction, new SettingsMap())));
        final DraftComposeScreen compose = (DraftComposeScreen) Clock.getInstance(Marja.midlet).getCurrentScreen();
        final AddressField to = (AddressField) ((LabeledGroup) compose.getActiveItem()).getSelectedChild();
        // The text is a quote, a name, a backslash and a quote. The backslash escapes the last
        // quote, so the quoted string never closes.
        Emulator.onDisplay(() -> to.setString("\"Bob\\\""));
        // Type-0 recipients are read from the screen's draft; exactly one must hold the typed text
        // unchanged.
        Vector recipients = DraftComposeScreen.getDraft(compose).getRecipients(0);
        assertEquals(1, recipients.size());
        assertEquals("\"Bob\\\"", ((Address) recipients.elementAt(0)).getEmail());
    }

    /** Menu 379 starts the inbox search: the words typed list only their message, no words list all again. */
    @Test
    public void inboxSearchListsTheMatchingMessages() throws Exception
    {
        Emulator.onDisplay(() -> ApplicationController.getInstance().handleRoute(new RouteRequest(Destination.emailDestination, RouteAction.indexAction, null)));
        Clock clock = Clock.getInstance(Marja.midlet);
        EmailInboxView view = (EmailInboxView) clock.getCurrentScreen();
        // The view's back command is sent first, and the list's first child is then taken as the
        // search field.
        Emulator.onDisplay(() -> clock.commandAction(view.backCommand, clock));
        TextEditor field = (TextEditor) view.itemList.getChild(0);
        // Lowercase "welcome" is expected to find exactly the message titled Welcome, and empty
        // words more than one row.
        assertEquals(1, search(view, field, "welcome"));
        assertTrue(search(view, field, "") > 1);
    }

    /** Types words into the search field as its text box does and counts the listed messages. */
    static int search(EmailInboxView view, TextEditor field, String words) throws Exception
    {
        // FIRE on the focused field opens its editor box. The OK command is then dispatched on the
        // display's thread, as the box would do, and the message rows are counted.
        Emulator.key(Canvas.FIRE);
        EditorBox box = TextEditor.getEditor(field);
        box.setString(words);
        Emulator.onDisplay(() -> new CommandDispatcher(field, box).commandAction(Theme.okCommand, box));
        int rows = 0;
        BaseItem[] items = view.list.getChildArray();
        for (int i = 0; i < items.length; i++)
            if (items[i] instanceof ImageRowRenderer)
                rows++;
        return rows;
    }

    /** A link in a message's body takes focus, and FIRE on it hands its address to the phone (platformRequest). */
    @Test
    public void linkInABodyOpensThroughThePhone() throws Exception
    {
        // A one-element array lets the anonymous listener hand back the text the emulator shows
        // for the platform request.
        final String[] requested = new String[1];
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener()
        {
            public void showMessage(int level, String title, String text, Throwable thrown)
            {
                requested[0] = text;
            }
        });
        // Calling open first makes sure the body is stored before the reader route shows it.
        open("Links");
        SettingsMap args = new SettingsMap().putObject("message", find(inbox, "Links")).putObject("folder", inbox);
        Emulator.onDisplay(() -> ApplicationController.getInstance().handleRoute(new RouteRequest(Destination.emailDestination, RouteAction.openEmailAction, args)));
        Clock clock = Clock.getInstance(Marja.midlet);
        PageScreen reader = (PageScreen) clock.getCurrentScreen();
        // The display paints the reader (its body is laid out after the first paint); DOWN moves to the link.
        for (int i = 0; i < 20 && !(reader.itemList.getDeepestSelected() instanceof ImageCommandItem); i++)
        {
            // Each round, up to 20, paints the reader into an offscreen image and presses DOWN,
            // until the deepest selection is a link item.
            Emulator.onDisplay(() -> reader.paint(Image.createImage(clock.getWidth(), clock.getHeight()).getGraphics()));
            Emulator.key(Canvas.DOWN);
        }
        // The plain text keeps its line break before the link.
        assertEquals("News:\nsee", ((TextItem) ((Container) reader.itemList.getDeepestSelected().getParent()).getChild(0)).getText());
        Emulator.key(Canvas.FIRE);
        for (int i = 0; i < 100 && requested[0] == null; i++)
            Thread.sleep(50);
        // String.valueOf turns a missing request into the text "null", so the assertion reports it
        // instead of throwing; the text must end with a space and the link's address.
        assertTrue(String.valueOf(requested[0]), String.valueOf(requested[0]).endsWith(" http://www.example.org/news"));
    }

    @Test
    public void replyLeavesThroughTheOutboxWithTheOriginalQuoted() throws Exception
    {
        // The body from createReply already holds the quoted original, so the new text goes in
        // front of it; send hands the reply to the engine, and sync's outbox step delivers it.
        DraftMessage reply = DraftMessage.createReply(open("Welcome"), false, null, "alice@example.com");
        reply.setBody("Thanks Bob" + reply.getBody());
        reply.setFolder(inbox);
        engine.send(reply, null);
        sync();
        // The recipient's inbox directory must contain both the new text and the quoted original.
        String received = folderText("bob@example.com/Inbox");
        assertTrue(received.indexOf("Thanks Bob") >= 0);
        assertTrue(received.indexOf("put into the stand-in server") >= 0);
    }

    @Test
    public void draftIsSavedAndReopened() throws Exception
    {
        DraftMessage draft = DraftMessage.newPlainMessage("Plan", "Draft text", null);
        draft.addRecipient(0, new Address("bob@example.com", ""));
        // The test sets the status, date and uid itself before storeDraftMessage; the draft is
        // then found by subject in MOBILE_DRAFTS and reopened in full.
        draft.setStatus(7);
        draft.setReceivedDate(new Date());
        draft.setMessageId(FolderMessageStore.nextUid());
        MailManager.getInstance().storeDraftMessage(draft);
        Message saved = find(Folder.MOBILE_DRAFTS, "Plan");
        MailMessage reopened = MailManager.getInstance().getFullMessage(saved.getUid(), Folder.MOBILE_DRAFTS);
        assertEquals("Draft text", reopened.getBody());
        assertEquals("bob@example.com", ((Address) reopened.getRecipients(0).elementAt(0)).getEmail());
    }

    @Test
    public void movedAndDeletedMessagesReachTheServer() throws Exception
    {
        Folder deleted = null;
        // Searches the listed folders for the one of type 4, which becomes the move target; the
        // moved text is then expected in the server's Deleted Items directory.
        for (Enumeration e = engine.getMailboxTree().listFolders().pendingItems.elements(); e.hasMoreElements();)
        {
            Folder f = ((FolderHolder) e.nextElement()).folder;
            if (f.type == 4)
                deleted = f;
        }
        engine.queueMove((MessageSummary) find(inbox, "Move me"), inbox, deleted);
        // The message to delete is only marked read here; after the sync, neither message's text
        // may remain in the server's inbox directory.
        engine.markRead(find(inbox, "Delete me").getUid(), inbox);
        sync();
        assertTrue(folderText("alice@example.com/Deleted Items").indexOf("to another folder") >= 0);
        String left = folderText("alice@example.com/Inbox");
        assertTrue(left.indexOf("to another folder") < 0 && left.indexOf("gone soon") < 0);
        assertNull(find(inbox, "Move me"));
    }

    /** A message opened on the phone, and one marked unread after that, show their state to another client. */
    @Test
    public void readStateReachesTheServer() throws Exception
    {
        engine.applyUnreadStatus(find(inbox, "Read me").getUid(), inbox, false);
        engine.applyUnreadStatus(find(inbox, "Unread me").getUid(), inbox, false);
        // After this sync both messages are read, so the second client must see "1" for the
        // message that is marked unread next; after the later sync it must see "0" for it.
        sync();
        assertEquals("1", readStates().get("Unread me"));
        engine.applyUnreadStatus(find(inbox, "Unread me").getUid(), inbox, true);
        sync();
        Hashtable read = readStates();
        assertEquals("1", read.get("Read me"));
        assertEquals("0", read.get("Unread me"));
    }

    /** Subject to read state of the inbox's messages, as a first sync of a second client (another DeviceId) gets them. */
    static Hashtable readStates() throws Exception
    {
        Hashtable read = new Hashtable();
        // Two requests, with key 0 and then 1, under a DeviceId that differs from the engine's, so
        // the server sees another device; the table keeps whatever both responses hold.
        for (int key = 0; key < 2; key++)
        {
            HttpURLConnection c = (HttpURLConnection) new URL(url + "/Microsoft-Server-ActiveSync?Cmd=Sync&DeviceId=second").openConnection();
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice@example.com:secret".getBytes()));
            c.setDoOutput(true);
            // The request body is WBXML written tag by tag; the loop's key and the inbox's server
            // code are its only variable parts.
            WbxmlWriter w = new WbxmlWriter(c.getOutputStream());
            w.writeStartTag(0x05);
            w.writeStartTag(0x1C);
            w.writeStartTag(0x0F);
            w.writeAttribute(0x0B, String.valueOf(key));
            w.writeAttribute(0x12, inbox.code);
            w.writeToken(0x13);
            w.writeEndTag();
            w.writeEndTag();
            w.writeEndTag();
            String subject = null;
            // Each text under tag 0x214 is remembered as the subject, and the next text under
            // 0x215 is stored under it, so the pairing depends on that order within each item.
            for (WbxmlParser p = new WbxmlParser(c.getInputStream()); p.readNext();)
                if (p.nodeType == 4 && p.getFullTagId() == 0x214)
                    subject = p.getText();
                else if (p.nodeType == 4 && p.getFullTagId() == 0x215)
                    read.put(subject, p.getText());
        }
        return read;
    }

    /** Save chosen on the reader's focused attachment row and confirmed: the next sync writes the file. */
    @Test
    public void attachmentIsSavedFromTheReaderToAFile() throws Exception
    {
        open("With attachment");
        SettingsMap args = new SettingsMap().putObject("message", find(inbox, "With attachment")).putObject("folder", inbox);
        Emulator.onDisplay(() -> ApplicationController.getInstance().handleRoute(new RouteRequest(Destination.emailDestination, RouteAction.openEmailAction, args)));
        Clock clock = Clock.getInstance(Marja.midlet);
        PageScreen reader = (PageScreen) clock.getCurrentScreen();
        // The reader lays out its body on its first paints, which the headless display doesn't make.
        Image image = Image.createImage(clock.getWidth(), clock.getHeight());
        Emulator.onDisplay(() -> reader.paint(image.getGraphics()));
        Emulator.onDisplay(() -> reader.paint(image.getGraphics()));
        BaseItem[] items = reader.itemList.getChildArray();
        BaseItem attachments = null;
        // The last LabeledGroup among the reader's items is taken as the attachment list.
        for (int i = 0; i < items.length; i++)
            if (items[i] instanceof LabeledGroup)
                attachments = items[i];
        // Down to the attachments; the focused group stands for its selected row, whose first command saves.
        for (int i = 0; i < 20 && reader.itemList.getSelectedChild() != attachments; i++)
            Emulator.key(Canvas.DOWN);
        final Command4 save = (Command4) ((LabeledGroup) attachments).getChild(0).commands.get(0);
        // Running the save command on the display's thread must open an AlertDialog, and FIRE then
        // confirms it.
        Emulator.onDisplay(() -> clock.commandAction(save, clock));
        assertEquals(AlertDialog.class, clock.getCurrentScreen().getClass());
        Emulator.key(Canvas.FIRE);
        // The file is written only during the sync, under the emulator's predeffilereceived
        // directory, after which the engine reports the saved file's name through
        // pollAttachmentResult.
        sync();
        File saved = new File(Emulator.root, "predeffilereceived/notes.txt");
        assertEquals("attachment body", new String(Files.readAllBytes(saved.toPath())));
        assertEquals("notes.txt", engine.pollAttachmentResult().message);
    }

    @Test
    public void meetingRequestIsAccepted() throws Exception
    {
        MailMessage request = open("Planning");
        assertNotNull(request.getMeetingRequest());
        // Response 1, the account's address and the name go into the RSVP; two syncs run before
        // the calendar and the organizer's inbox are checked.
        DraftMessage accept = DraftMessage.createRsvp(request, (short) 1, "alice@example.com", "Alice", null, Emulator.midlet);
        accept.setFolder(inbox);
        engine.send(accept, null);
        sync();
        sync();
        assertTrue(folderText("alice@example.com/Calendar").indexOf("Planning") >= 0);
        assertTrue(folderText("bob@example.com/Inbox").indexOf("Planning") >= 0);
    }

    @Test
    public void meetingIsCreatedAndTheInvitationSent() throws Exception
    {
        MessageInfo meeting = new MessageInfo();
        // The MessageInfo fields carry the meeting: from holds the title checked below, dateSent
        // the start, dateReceived the end 900000 ms (15 minutes) later, and body the description.
        meeting.from = "Standup";
        meeting.subject = "";
        meeting.toAddresses.addElement(new Address("bob@example.com", ""));
        meeting.dateSent = new Date();
        meeting.dateReceived = new Date(meeting.dateSent.getTime() + 900000);
        meeting.body = "Daily";
        MailManager.getInstance().sendMeetingRequest(meeting);
        // sendMeetingRequest is expected to have set the folder before any sync runs.
        assertNotNull(meeting.folder);
        sync();
        String received = folderText("bob@example.com/Inbox");
        int at = received.indexOf("Standup");
        // The title must appear in the invitee's inbox files, with text/calendar somewhere after
        // it.
        assertTrue(at >= 0 && received.indexOf("text/calendar", at) >= 0);
    }

    @Test
    public void truncatedBodyIsFetchedInFull() throws Exception
    {
        // The first open holds a shortened body; the following sync brings in the rest.
        assertTrue(open("Long read").getBody().indexOf("the end") < 0);
        sync();
        assertTrue(open("Long read").getBody().indexOf("the end") >= 0);
    }

    static String folderText(String path) throws Exception
    {
        StringBuffer text = new StringBuffer();
        File[] files = new File(data, path).listFiles();
        // A missing directory makes listFiles return null and gives an empty result;
        // subdirectories are skipped.
        for (int i = 0; files != null && i < files.length; i++)
            if (files[i].isFile())
                text.append(new String(Files.readAllBytes(files[i].toPath()), "UTF-8"));
        return text.toString();
    }

    static String mail(String subject, String type, String body)
    {
        // Fixed headers with CRLF line ends and a blank line before the body; only the subject,
        // content type and body vary.
        return "From: Bob Baker <bob@example.com>\r\nTo: Alice Archer <alice@example.com>\r\nSubject: " + subject
            + "\r\nDate: Fri, 11 Dec 2026 10:00:00 +0000\r\nContent-Type: " + type + "\r\n\r\n" + body;
    }

    static void write(File file, String text) throws Exception
    {
        // Writes UTF-8, the encoding folderText reads back.
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}

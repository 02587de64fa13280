/*
 * Stand-in for the phone's local services reached with Connector.open("localmsg://<service>") on
 * Nokia phones, written from the project's callers (ContactsSapiClient, ProfileSyncClient,
 * Environment) for MicroEmulator: a GCF protocol handler for "localmsg" answering
 *   nokia.contacts      contact ids by name from the PIM stand-in, and change notifications
 *                       (the contact list is compared every half second while subscribed),
 *   nokia.profile       the active profile's vibration and ringing volume (fields below),
 *   nokia.phone-status  the network state (fields below),
 * in the message shapes those callers read. Register it with MicroEmulator's
 * "--impl com.nokia.mid.s40.io.LocalMessageConnector", or registerImplementation of that class.
 */
package com.nokia.mid.s40.io;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Serves "localmsg" connections for MicroEmulator from local data, registering itself as the GCF
 * handler and giving each open a ServiceConnection for the text after "://". Each send decodes one
 * request structure into nested Hashtables, picks the reply by the request's "name" item, and
 * queues one encoded "event" for receive, which blocks on the shared replies Vector until a
 * message arrives or close is called. Profile and network answers read the public static fields,
 * so a change to them affects every later reply on every connection. Contact lookups read the PIM
 * contact list afresh on each request. NotifySubscribe starts a thread that compares contact
 * snapshots every 500 ms and queues a Notify with type 0 for each new id, 1 for each changed one
 * and 2 for each removed one. The thread runs while the watcher field still holds it, so
 * NotifyUnsubscribe, close or a later NotifySubscribe stops it.
 */
public class LocalMessageConnector extends ConnectorAdapter implements ImplementationInitialization {

    /** The active profile: vibration on or off, ringing volume 0 (silent) to 5. */
    public static boolean vibrationEnabled = true;
    public static int ringingVolume = 3;
    /** The network: "Home", "Roam" or "None" (no network), and whether WiFi carries data. */
    public static String networkStatus = "Home";
    public static boolean wifi = false;

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("localmsg", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return new ServiceConnection(name.substring(name.indexOf("://") + 3));
    }

    /** One connection to a service: each message sent queues the service's replies for receive. */
    static final class ServiceConnection implements LocalMessageProtocolConnection {
        private final String service;
        private final Vector replies = new Vector();
        private boolean closed;
        private volatile Thread watcher;

        ServiceConnection(String service) {
            this.service = service;
        }

        public void send(byte[] data, int offset, int length) throws IOException {
            DataDecoder decoder = new DataDecoder("Conv-BEB", data, offset, length);
            decoder.getStart(14);
            Hashtable request = readItems(decoder);
            String name = (String) request.get("name");
            DataEncoder reply = new DataEncoder("Conv-BEB");
            reply.putStart(14, "event");
            reply.put(13, "name", name);
            if (name.equals("Common")) {
                reply.putStart(14, "message");
                reply.put(13, "name", "ProtocolVersion");
                reply.put(10, "versions", service.equals("nokia.contacts") ? "2.0" : "1.0.0");
                reply.putEnd(14, "message");
            } else if (name.equals("Query")) {
                reply.put(10, "status", "ok");
                reply.putStart(15, "subscriptions");
                for (Enumeration e = ((Hashtable) request.get("subscriptions")).keys(); e.hasMoreElements(); ) {
                    putStatus(reply, (String) e.nextElement());
                }
                reply.putEnd(15, "subscriptions");
            } else if (name.equals("GetProfiles")) {
                reply.put(5, "trans_id", 1L);
                reply.put(10, "status", "ok");
                reply.putStart(15, "profiles");
                reply.putStart(15, "profile");
                reply.put(0, "active", true);
                reply.put(2, "profile_index", 0);
                reply.put(11, "name", "General");
                reply.putEnd(15, "profile");
                reply.putEnd(15, "profiles");
            } else if (name.equals("ReadProfile")) {
                reply.put(5, "trans_id", 1L);
                reply.put(10, "status", "ok");
                reply.putStart(15, "profile");
                reply.put(0, "vibration_enabled", vibrationEnabled);
                reply.put(2, "ringing_tone_volume", ringingVolume);
                reply.putEnd(15, "profile");
            } else if (name.equals("getFirst") || name.equals("getNext")) {
                reply.put(7, "trans_id", 1L);
                reply.put(10, "status", "ok");
                reply.putStart(16, "contacts");
                Hashtable start = (Hashtable) request.get("startEntry");
                Hashtable filter = (Hashtable) request.get("filter");
                Contact contact = findContact((String) filter.get("matchingValue"),
                        start == null ? null : (String) start.get("contactID"));
                if (contact != null) {
                    putContact(reply, contact);
                }
                reply.putEnd(16, "contacts");
            } else if (name.equals("NotifySubscribe") || name.equals("NotifyUnsubscribe")) {
                reply.put(7, "trans_id", 1L);
                reply.put(10, "status", "ok");
                if (name.equals("NotifySubscribe")) {
                    watchContacts();
                } else {
                    watcher = null;
                }
            } else {
                reply.put(10, "status", "unknown request");
            }
            reply.putEnd(14, "event");
            queue(reply.getData());
        }

        public int receive(byte[] buffer) throws IOException {
            synchronized (replies) {
                while (replies.isEmpty() && !closed) {
                    try {
                        replies.wait();
                    } catch (InterruptedException e) {
                        throw new IOException("Interrupted");
                    }
                }
                if (closed) {
                    throw new IOException("Connection closed");
                }
                byte[] message = (byte[]) replies.elementAt(0);
                replies.removeElementAt(0);
                System.arraycopy(message, 0, buffer, 0, message.length);
                return message.length;
            }
        }

        public void close() {
            synchronized (replies) {
                closed = true;
                watcher = null;
                replies.notifyAll();
            }
        }

        private void queue(byte[] message) {
            synchronized (replies) {
                replies.addElement(message);
                replies.notifyAll();
            }
        }

        /** Reads the items up to the end of the current structure: name to value (Hashtable for structures). */
        private static Hashtable readItems(DataDecoder decoder) throws IOException {
            Hashtable items = new Hashtable();
            while (decoder.listHasMoreItems()) {
                String name = decoder.getName();
                int type = decoder.getType();
                Object value;
                if (type >= 14 && type <= 16) {
                    decoder.getStart(type);
                    value = readItems(decoder);
                    decoder.getEnd(type);
                } else if (type == 0) {
                    value = new Boolean(decoder.getBoolean());
                } else if (type <= 7) {
                    value = new Long(decoder.getInteger(type));
                } else if (type <= 9) {
                    value = new Double(decoder.getFloat(type));
                } else {
                    value = decoder.getString(type);
                }
                items.put(name, value);
            }
            return items;
        }

        private static void putStatus(DataEncoder reply, String property) {
            reply.putStart(14, property);
            if (property.equals("wifi_status")) {
                reply.put(0, "status", wifi);
            } else if (property.equals("wifi_signal_strength")) {
                reply.put(10, "state", wifi ? "Connected" : "NotConnected");
                reply.put(2, "strength", wifi ? 80 : 0);
            } else if (property.equals("signal_str")) {
                reply.put(2, "strength", networkStatus.equals("None") ? 0 : 80);
            } else if (property.equals("network_status")) {
                reply.put(10, "status", networkStatus);
            }
            reply.putEnd(14, property);
        }

        /** Contacts in list order whose "last first" name is matchingValue, ignoring case. */
        private static Vector matchingContacts(String matchingValue) throws IOException {
            Vector result = new Vector();
            try {
                PIMList list = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
                for (Enumeration e = list.items(); e.hasMoreElements(); ) {
                    Contact c = (Contact) e.nextElement();
                    String name = (namePart(c, Contact.NAME_FAMILY) + " " + namePart(c, Contact.NAME_GIVEN)).trim();
                    if (matchingValue == null || name.equalsIgnoreCase(matchingValue.trim())) {
                        result.addElement(c);
                    }
                }
                list.close();
            } catch (PIMException e) {
                throw new IOException(e.getMessage());
            }
            return result;
        }

        /** The first match, or the first one after the contact with id after. */
        private static Contact findContact(String matchingValue, String after) throws IOException {
            Vector matches = matchingContacts(matchingValue);
            boolean passed = after == null;
            for (int i = 0; i < matches.size(); i++) {
                Contact c = (Contact) matches.elementAt(i);
                if (passed) {
                    return c;
                }
                passed = after.equals(c.getString(Contact.UID, 0));
            }
            return null;
        }

        private static String namePart(Contact c, int part) {
            if (c.countValues(Contact.NAME) == 0) {
                return "";
            }
            String value = c.getStringArray(Contact.NAME, 0)[part];
            return value == null ? "" : value;
        }

        private static void putContact(DataEncoder reply, Contact c) {
            reply.putStart(15, "contact");
            reply.put(11, "contactID", c.getString(Contact.UID, 0));
            reply.put(11, "firstName", namePart(c, Contact.NAME_GIVEN));
            reply.put(11, "lastName", namePart(c, Contact.NAME_FAMILY));
            reply.put(11, "company", c.countValues(Contact.ORG) > 0 ? c.getString(Contact.ORG, 0) : "");
            reply.putEnd(15, "contact");
        }

        /** Sends a Notify for each contact added, changed or removed while subscribed. */
        private void watchContacts() {
            watcher = new Thread() {
                public void run() {
                    try {
                        Hashtable seen = snapshot();
                        while (watcher == this) {
                            Thread.sleep(500);
                            Hashtable now = snapshot();
                            notifyChanges(seen, now, 2, 1);
                            notifyChanges(now, seen, 0, -1);
                            seen = now;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            watcher.start();
        }

        /** Notifies the contacts of from that are missing in to (type missing) or differ (type changed). */
        private void notifyChanges(Hashtable from, Hashtable to, int missing, int changed) {
            for (Enumeration e = from.keys(); e.hasMoreElements(); ) {
                String id = (String) e.nextElement();
                Object other = to.get(id);
                if (other == null || (changed >= 0 && !other.equals(from.get(id)))) {
                    DataEncoder notify = new DataEncoder("Conv-BEB");
                    notify.putStart(14, "event");
                    notify.put(13, "name", "Notify");
                    notify.put(7, "trans_id", 1L);
                    notify.put(2, "type", other == null ? missing : changed);
                    notify.putStart(15, "contact");
                    notify.put(11, "contactID", id);
                    notify.putEnd(15, "contact");
                    notify.putEnd(14, "event");
                    queue(notify.getData());
                }
            }
        }

        /** Contact id to the text of all its values. */
        private static Hashtable snapshot() throws PIMException {
            Hashtable result = new Hashtable();
            PIMList list = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
            int[] fields = list.getSupportedFields();
            for (Enumeration e = list.items(); e.hasMoreElements(); ) {
                PIMItem item = (PIMItem) e.nextElement();
                StringBuffer text = new StringBuffer();
                for (int f = 0; f < fields.length; f++) {
                    for (int i = 0; i < item.countValues(fields[f]); i++) {
                        text.append(fields[f]).append('=').append(value(list, item, fields[f], i)).append(';');
                    }
                }
                result.put(item.getString(Contact.UID, 0), text.toString());
            }
            list.close();
            return result;
        }

        private static String value(PIMList list, PIMItem item, int field, int index) {
            switch (list.getFieldDataType(field)) {
            case PIMItem.BINARY:
                return String.valueOf(item.getBinary(field, index).length);
            case PIMItem.BOOLEAN:
                return String.valueOf(item.getBoolean(field, index));
            case PIMItem.DATE:
                return String.valueOf(item.getDate(field, index));
            case PIMItem.INT:
                return String.valueOf(item.getInt(field, index));
            case PIMItem.STRING_ARRAY:
                String[] parts = item.getStringArray(field, index);
                StringBuffer text = new StringBuffer();
                for (int i = 0; i < parts.length; i++) {
                    text.append(parts[i]).append(',');
                }
                return text.toString() + item.getAttributes(field, index);
            default:
                return item.getString(field, index) + item.getAttributes(field, index);
            }
        }
    }
}

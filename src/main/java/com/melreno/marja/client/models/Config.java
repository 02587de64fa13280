/*
 * Holds the user's account, server, display, sync and diagnostics settings as public fields, fills
 * them with defaults for a new user, and saves and restores them through the SerialisedModel write
 * and readFields pair. The constructor derives a device id by hashing the IMEI, or the current
 * time plus a random number when there is no IMEI, and seeds three default collections and a reset
 * sync schedule. write always emits every field in one fixed order, while readFields reads that
 * same order but stops early for older stored versions, leaving the later fields as they were.
 * equals compares most settings field by field, and the getters expose the fields, with
 * collections looked up by their type byte.
 */
package com.melreno.marja.client.models;

import com.melreno.j2me.common.storage.SerialisedModel;
import com.melreno.marja.services.data.Collection;
import com.melreno.marja.services.data.SyncSchedule;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import unnamed.Serializer;
import unnamed.SerializationException;
import unnamed.DeviceInfo;
import unnamed.StringUtil3;
import unnamed.Translations;
import unnamed.WordDigest;

/** User configuration properties */
public class Config extends SerialisedModel {

    public String email;  // User's main email address
    public String domain;
    public String username;
    public String password;
    public String server;
    public int serverPort;
    /**
     * Built once in the constructor from a hash; readFields overwrites it with the stored value,
     * so a restored config keeps its original id.
     */
    public String deviceId;
    public String timeZoneId; // The id of the time zone
    public String deviceType;
    public boolean useSsl;
    /**
     * Vector of Collection objects; readFields replaces it wholesale with whatever Serializer
     * returns, and toString and getCollectionByType enumerate it without a null check.
     */
    public Vector collections;
    public String signature;
    public boolean syncEnabled;
    public boolean htmlEmail; // true means HTML mail, false means plain-text only
    public boolean twoLineLayout; // true means two-line message layout, false means one-line
    public String dateFormat; // The date format to use for the display of dates
    public String timeFormat; // The time format to use for the display of times
    public String defaultFolder;
    public int activationTracking;
    public boolean setupComplete;
    /**
     * equals calls syncSchedule.equals on this field directly, so it has to be non-null here;
     * readFields only replaces it for stored versions from 125 on.
     */
    public SyncSchedule syncSchedule;
    public int alertType;
    public int plainTextTruncation = 5120; // Truncate plain text messages with a body longer than this
    public int htmlTextTruncation = 10240; // Truncate html text messages with a body longer than this
    public boolean enableAddressLookup; // Determines if address lookups are enabled
    public int directPushHeartbeat = 900;
    public boolean calendarInteractionDisabled;
    /**
     * Set in the constructor from the device class; only restored from stored versions 119 and
     * later.
     */
    public int serverEstimateWarningLevel;
    public String midletHome;  // MIDlet home directory
    public String accountType;
    /**
     * Only read back from stored versions 11005 and later; older records leave it at false.
     */
    public boolean ignoreSslTrust = false; // True if the server certificate the user accepted is trusted in place of the platform check
    /**
     * Read back from stored versions 1132 and later.
     */
    public boolean firstRun = true; // A flag used to view whether this is the first app run-through or not
    public String extraData = "";
    /**
     * Persisted from stored version 11029 on, but neither compared by equals nor printed by
     * toString.
     */
    public long extraLong = 0;
    /**
     * Read back only from stored version 11033 on and not compared by equals, so two configs
     * differing only here are still equal.
     */
    public boolean showWelcome = true;

    // Diagnostics/debugging options
    public boolean saveInSent; // When outgoing messages are sent, a copy put in the Sent folder
    public boolean enableDiagnostics;
    public String diagnosticsLogPath; // Path of the diagnostics log


    /**
     * Creates a Config with default values for a new user.
     */
    public Config() {
        email = "";
        domain = "";
        username = "";
        password = "";
        server = "";
        // Port 443 goes together with useSsl being true below.
        serverPort = 443;
        signature = Translations.getString(454); //$NON-NLS-1$
        useSsl = true;

        // Calculate deviceId from a hashed IMEI, or from the time and a
        // random number when no IMEI is available
        StringBuffer temp = new StringBuffer(DeviceInfo.getImei());
        // An empty IMEI string means none is available; appending the current time and a random
        // long gives input that is unlikely to repeat between installs, so the hashed id stays
        // distinct.
        if (temp.length() == 0) {
            // No IMEI available
            Random rand = new Random();
            temp.append(new Long(System.currentTimeMillis()).toString());
            temp.append(new Long(rand.nextLong()).toString());
        }
        WordDigest md = new WordDigest();
        byte[] toHash = temp.toString().getBytes();
        md.update(toHash, 0, toHash.length);
        // The digest result is written into this 16-byte buffer from offset 0.
        byte[] digest = new byte[16];
        md.doFinal(digest, 0);
        // The id is the fixed device-type prefix followed by the first 24 characters of the
        // digest's hex text, so it has a fixed length whichever input was hashed.
        deviceId = "NokiaMfE" + StringUtil3.toHex(digest).substring(0, 24); //$NON-NLS-1$

        deviceType = "NokiaMfE"; //$NON-NLS-1$
        alertType = 1;
        midletHome = ""; //$NON-NLS-1$
        dateFormat = "EEE dd MMM yyyy"; //$NON-NLS-1$
        timeFormat = "HH:mm"; //$NON-NLS-1$
        timeZoneId = "UTC";
        htmlEmail = false;
        twoLineLayout = true;
        saveInSent = true;
        defaultFolder = ""; //$NON-NLS-1$
        enableDiagnostics = false;
        diagnosticsLogPath = Translations.getString(448); //$NON-NLS-1$
        activationTracking = 0;
        collections = new Vector();
        // Three default collections with translated names; getCollectionByType later finds them by
        // their type byte.
        collections.addElement(new Collection(Translations.getString(134), 1, false, 0, 0, true, false));
        collections.addElement(new Collection(Translations.getString(136), 2, false, 4, 0, false, false));
        collections.addElement(new Collection(Translations.getString(135), 0, true, 3, 0, true, true));
        accountType = ""; //$NON-NLS-1$
        setupComplete = false;
        syncEnabled = true;
        enableAddressLookup = true;
        // Derived from the device class; a class of 250, for example, gives a level of 150.
        serverEstimateWarningLevel = DeviceInfo.getDeviceClass() - 100;
        syncSchedule = new SyncSchedule();
        // reset gives the fresh schedule its starting state before the config is used or saved.
        syncSchedule.reset();
    }

    public final String getEmail() {
        return email;
    }

    public final String getDomain() {
        return domain;
    }

    public final String getUsername() {
        return username;
    }

    public final String getPassword() {
        return password;
    }

    public final String getServer() {
        return server;
    }

    public final int getServerPort() {
        return serverPort;
    }

    public final String getDeviceId() {
        return deviceId;
    }

    public final String getDeviceType() {
        return deviceType;
    }

    public final boolean isUseSsl() {
        return useSsl;
    }

    public final String getDateFormat() {
        return dateFormat;
    }

    public final String getTimeFormat() {
        return timeFormat;
    }

    public final String getTimeZoneId() {
        return timeZoneId;
    }

    public final String getSignature() {
        return signature;
    }

    public final boolean isPrimaryCollectionEnabled() {
        // Type 0 is looked up; a missing collection counts as disabled instead of raising an
        // error.
        final Collection c = getCollectionByType((byte) 0);
        if (c == null) {
            return false;
        }
        return c.isEnabled();
    }

    public final boolean isSecondaryCollectionEnabled() {
        // Same as the primary check but for type 2; false when no collection of that type exists.
        final Collection c = getCollectionByType((byte) 2);
        if (c == null) {
            return false;
        }
        return c.isEnabled();
    }

    public final int getActivationTracking() {
        return activationTracking;
    }

    public final int getAlertType() {
        return alertType;
    }

    public final boolean isSetupComplete() {
        return setupComplete;
    }

    public final boolean isEnableAddressLookup() {
        return enableAddressLookup;
    }

    public final boolean isSyncEnabled() {
        return syncEnabled;
    }

    public final int getServerEstimateWarningLevel() {
        return serverEstimateWarningLevel;
    }

    public final int getPlainTextTruncation() {
        return plainTextTruncation;
    }

    public final int getHtmlTextTruncation() {
        return htmlTextTruncation;
    }

    public final String getExtraData() { return extraData; }

    public final long getExtraLong() { return extraLong; }

    /**
     * Two configs are equal when their collections match and every compared setting matches;
     * defaultFolder, directPushHeartbeat, extraLong and showWelcome are not compared. The string
     * fields of this instance are dereferenced, so they must be non-null, while a null string in
     * the other config just makes the result false.
     */
    public boolean equals(Object another) {
        if (another == null) {
            return false;
        }
        if (!(another instanceof Config)) {
            return false;
        }

        Config anotherConfig = (Config) another;

        // First check that the collections match up in the Vector
        boolean collectionsMatch = false;
        // Collections match when both vectors are non-null, have the same size and every element
        // of this one is found in the other by contains, so order is ignored; for example [A, B]
        // matches [B, A].
        Vector a = collections;
        Vector b = anotherConfig.collections;
        if (a != null && b != null) {
            if (a.size() == b.size()) {
                int sz = a.size();
                collectionsMatch = true;
                for (int i = 0; i < sz; i++) {
                    Collection k = (Collection) a.elementAt(i);
                    // contains relies on Collection.equals, so element matching is only as strict
                    // as that method.
                    if (!b.contains(k)) {
                        // Broke out of loop early, ergo, they didn't match
                        collectionsMatch = false;
                        break;
                    }
                }
            }
        } else {
            collectionsMatch = false;
        }
        if (!collectionsMatch) {
            return false;
        }

        if (!domain.equals(anotherConfig.domain)) {
            return false;
        }
        if (!email.equals(anotherConfig.email)) {
            return false;
        }
        if (!password.equals(anotherConfig.password)) {
            return false;
        }
        if (!server.equals(anotherConfig.server)) {
            return false;
        }
        if (serverPort != anotherConfig.serverPort) {
            return false;
        }
        if (!username.equals(anotherConfig.username)) {
            return false;
        }
        if (!deviceId.equals(anotherConfig.deviceId)) {
            return false;
        }
        if (!deviceType.equals(anotherConfig.deviceType)) {
            return false;
        }
        if (useSsl != anotherConfig.useSsl) {
            return false;
        }
        if (!signature.equals(anotherConfig.signature)) {
            return false;
        }
        if (syncEnabled != anotherConfig.syncEnabled) {
            return false;
        }
        if (htmlEmail != anotherConfig.htmlEmail) {
            return false;
        }
        if (twoLineLayout != anotherConfig.twoLineLayout) {
            return false;
        }
        if (activationTracking != anotherConfig.activationTracking) {
            return false;
        }
        if (setupComplete != anotherConfig.setupComplete) {
            return false;
        }
        if (enableAddressLookup != anotherConfig.enableAddressLookup) {
            return false;
        }
        if (serverEstimateWarningLevel != anotherConfig.serverEstimateWarningLevel) {
            return false;
        }
        // Sync schedule equality is delegated entirely to SyncSchedule.equals.
        if (!syncSchedule.equals(anotherConfig.syncSchedule)) {
            return false;
        }
        if (!timeFormat.equals(anotherConfig.timeFormat)) {
            return false;
        }
        if (!timeZoneId.equals(anotherConfig.timeZoneId)) {
            return false;
        }
        if (!dateFormat.equals(anotherConfig.dateFormat)) {
            return false;
        }
        if (alertType != anotherConfig.alertType) {
            return false;
        }
        if (plainTextTruncation != anotherConfig.plainTextTruncation) {
            return false;
        }
        if (htmlTextTruncation != anotherConfig.htmlTextTruncation) {
            return false;
        }
        if (calendarInteractionDisabled != anotherConfig.calendarInteractionDisabled) {
            return false;
        }
        if (saveInSent != anotherConfig.saveInSent) {
            return false;
        }
        if (enableDiagnostics != anotherConfig.enableDiagnostics) {
            return false;
        }

        // diagnosticsLogPath, midletHome and accountType are dereferenced here, so they must be
        // non-null on this side as well.
        if (!diagnosticsLogPath.equals(anotherConfig.diagnosticsLogPath)) {
            return false;
        }
        if (!midletHome.equals(anotherConfig.midletHome)) {
            return false;
        }
        if (!accountType.equals(anotherConfig.accountType)) {
            return false;
        }
        if (ignoreSslTrust != anotherConfig.ignoreSslTrust) {
            return false;
        }
        if (firstRun != anotherConfig.firstRun) {
            return false;
        }
        if (!extraData.equals(anotherConfig.extraData)) {
            return false;
        }

        return true;
    }

    /**
     * Builds a single debugging string of most settings; extraData, extraLong, showWelcome and
     * defaultFolder are left out. Collections are enumerated, so the vector must be non-null, and
     * each Collection contributes its own toString text.
     */
    public String toString() {
        final StringBuffer toReturn = new StringBuffer();
        toReturn.append("email: ").append(email).append(", "); //$NON-NLS-1$ //$NON-NLS-2$
        toReturn.append("domain: ").append(domain).append(", "); //$NON-NLS-1$ //$NON-NLS-2$
        toReturn.append("username: ").append(username).append(", "); //$NON-NLS-1$ //$NON-NLS-2$
        toReturn.append("password: ").append(password).append(", "); //$NON-NLS-1$ //$NON-NLS-2$
        toReturn.append("server: ").append(server).append(", "); //$NON-NLS-1$ //$NON-NLS-2$
        toReturn.append("serverPort: ").append(serverPort).append(", "); //$NON-NLS-1$ //$NON-NLS-2$
        toReturn.append("deviceId: ").append(deviceId).append(", "); //$NON-NLS-1$ //$NON-NLS-2$
        toReturn.append("useSsl: ").append(useSsl); //$NON-NLS-1$
        toReturn.append("timeZoneId: ").append(timeZoneId); //$NON-NLS-1$
        toReturn.append("Collections: "); //$NON-NLS-1$
        Enumeration e = collections.elements();
        while (e.hasMoreElements()) {
            Collection c = (Collection) e.nextElement();
            toReturn.append(c.toString()).append(", "); //$NON-NLS-1$
        }
        toReturn.append("signature: ").append(signature); //$NON-NLS-1$
        toReturn.append("htmlEmail: ").append(htmlEmail).append(", "); //$NON-NLS-1$ //$NON-NLS-2$
        toReturn.append("twoLineLayout: ").append(twoLineLayout); //$NON-NLS-1$
        toReturn.append("activationTracking: ").append(activationTracking); //$NON-NLS-1$
        toReturn.append("setupComplete: ").append(setupComplete); //$NON-NLS-1$
        toReturn.append("enableAddressLookup: ").append(enableAddressLookup); //$NON-NLS-1$
        toReturn.append("directPushHeartbeat: ").append(directPushHeartbeat); //$NON-NLS-1$
        toReturn.append("serverEstimateWarningLevel: ").append(serverEstimateWarningLevel); //$NON-NLS-1$
        toReturn.append("syncSchedule: ").append(syncSchedule); //$NON-NLS-1$
        toReturn.append("alertType: ").append(alertType); //$NON-NLS-1$
        toReturn.append("plainTextTruncation: ").append(plainTextTruncation); //$NON-NLS-1$
        toReturn.append("htmlTextTruncation: ").append(htmlTextTruncation); //$NON-NLS-1$
        toReturn.append("calendarInteractionDisabled:").append(calendarInteractionDisabled); //$NON-NLS-1$
        toReturn.append("saveInSent:").append(saveInSent); //$NON-NLS-1$
        toReturn.append("enableDiagnostics:").append(enableDiagnostics); //$NON-NLS-1$
        toReturn.append("diagnosticsLogPath:").append(diagnosticsLogPath); //$NON-NLS-1$
        toReturn.append("MIDlet home: ").append(midletHome); //$NON-NLS-1$
        toReturn.append("accountType: ").append(accountType); //$NON-NLS-1$
        toReturn.append("ignoreSslTrust: ").append(ignoreSslTrust); // $NON-NLS-1$
        toReturn.append("is first run: ").append(firstRun); // $NON-NLS-1$
        return toReturn.toString();
    }

    /**
     * @return the htmlEmail
     */
    public final boolean isHtmlEmail() {
        return htmlEmail;
    }

    /**
     * @return the twoLineLayout
     */
    public final boolean isTwoLineLayout() {
        return twoLineLayout;
    }

    /**
     * @return the saveInSent
     */
    public final boolean isSaveInSent() {
        return saveInSent;
    }

    /**
     * @param sp
     *            The type byte of the required Collection
     * @return The Collection with the given type or null
     */
    public final Collection getCollectionByType(byte sp) {
        // Walks the vector in order and returns the first collection whose type equals sp, so a
        // later entry with the same type is never returned; null when none matches.
        for (Enumeration e = collections.elements(); e.hasMoreElements(); ) {
            Collection c = (Collection) e.nextElement();
            if (c.getType() == sp) {
                return c;
            }
        }
        return null;
    }

    /**
     * @return the default folder
     */
    public final String getDefaultFolder() {
        return defaultFolder;
    }

    /**
     * @return the directPushHeartbeat
     */
    public final int getDirectPushHeartbeat() {
        return directPushHeartbeat;
    }

    /**
     * @return the syncSchedule
     */
    public final SyncSchedule getSyncSchedule() {
        return syncSchedule;
    }

    /**
     * @return the calendarInteractionDisabled
     */
    public final boolean isCalendarInteractionDisabled() {
        return calendarInteractionDisabled;
    }

    /**
     * @return the enableDiagnostics
     */
    public final boolean isEnableDiagnostics() {
        return enableDiagnostics;
    }

    /**
     * @return path of the diagnostics log
     */
    public final String getDiagnosticsLogPath() {
        return diagnosticsLogPath;
    }

    /**
     * @return path of the MIDlet home directory
     */
    public final String getMidletHome() {
        return midletHome;
    }

    /**
     * @return the accountType
     */
    public final String getAccountType() {
        return accountType;
    }

    /**
     * @return true if SSL certificates to be ignored, false otherwise
     */
    public final boolean isIgnoreSslTrust() {
        return ignoreSslTrust;
    }

    /**
     * @return true if the welcome screen is to be shown, false otherwise
     */
    public final boolean isShowWelcome() {
        return showWelcome;
    }

    /**
     * Reads fields in exactly the order write emits them and returns at each version threshold, so
     * a stored record supplies only the fields that existed at its version and every field after
     * the cut-off keeps its current value. For example, version 1024 reads up to
     * diagnosticsLogPath and leaves timeZoneId, midletHome, accountType and later fields
     * untouched.
     */
    protected final void readFields(DataInputStream di, short version) throws IOException {
        email = di.readUTF();
        domain = di.readUTF();
        username = di.readUTF();
        password = di.readUTF();
        server = di.readUTF();
        serverPort = di.readInt();
        deviceId = di.readUTF();
        useSsl = di.readBoolean();
        try {
            // A Serializer failure is turned into an IOException, the only checked exception this
            // method declares.
            collections = (Vector) Serializer.readObject(di);
        } catch (SerializationException se) {
            throw new IOException("Couldn't deserialise collections:" + se);
        }
        signature = di.readUTF();
        syncEnabled = di.readBoolean();
        htmlEmail = di.readBoolean();
        twoLineLayout = di.readBoolean();
        defaultFolder = di.readUTF();
        activationTracking = di.readInt();
        setupComplete = di.readBoolean();

        // Records older than version 111 end after setupComplete.
        if (version < 111) {
            return;
        }

        enableAddressLookup = di.readBoolean();
        directPushHeartbeat = di.readInt();

        if (version < 119) {
            return;
        }

        serverEstimateWarningLevel = di.readInt();

        if (version < 125) {
            return;
        }

        // Date and time formats arrive together with the sync schedule, all gated on version 125.
        dateFormat = di.readUTF();
        timeFormat = di.readUTF();

        try {
            syncSchedule = (SyncSchedule) Serializer.readObject(di);
        } catch (SerializationException se) {
            // Same conversion as for collections, so a corrupt schedule aborts the whole read.
            throw new IOException("Deserialization exception: " + se.getMessage());
        }

        if (version < 1001) {
            return;
        }
        // Versions from 1001 add the alert type and both truncation limits; older records keep the
        // 5120 and 10240 defaults when read into a new Config.
        alertType = di.readInt();
        plainTextTruncation = di.readInt();
        htmlTextTruncation = di.readInt();

        if (version < 1009) {
            return;
        }
        calendarInteractionDisabled = di.readBoolean();

        if (version < 1011) {
            return;
        }
        saveInSent = di.readBoolean();

        if (version < 1024) {
            return;
        }

        enableDiagnostics = di.readBoolean();
        diagnosticsLogPath = di.readUTF();
        if (version < 1031) {
            return;
        }

        // Records older than 1031 stop before this, so the time zone stays at its existing value,
        // which is UTC for a newly constructed Config.
        timeZoneId = di.readUTF();

        if (version < 1102) {
            return;
        }

        midletHome = di.readUTF();

        if (version < 1109) {
            return;
        }

        accountType = di.readUTF();
        if (version < 1132) {
            return;
        }

        // Versions from 1132 up to 11004 store firstRun without a preceding ignoreSslTrust, so
        // this extra check keeps the stream aligned; for example version 2000 skips it and reads
        // firstRun next.
        if (version >= 11005) {
            ignoreSslTrust = di.readBoolean();
        }

        firstRun = di.readBoolean();

        // extraData and extraLong were added together and are read as a pair from version 11029.
        if(version < 11029) {
            return;
        }

        extraData = di.readUTF();
        extraLong = di.readLong();

        if(version < 11033) {
            return;
        }

        // Last field of the current layout; it must stay in step with the final write in write.
        showWelcome = di.readBoolean();
    }

    /**
     * Always writes the newest layout, with every field in the order readFields expects at the
     * highest version, so a new field has to be appended at the end here and read behind a new
     * version check in readFields. super.write runs first so the superclass data precedes these
     * fields.
     */
    public final void write(DataOutputStream out) throws IOException {
        super.write(out);
        out.writeUTF(email);
        out.writeUTF(domain);
        out.writeUTF(username);
        out.writeUTF(password);
        out.writeUTF(server);
        out.writeInt(serverPort);
        out.writeUTF(deviceId);
        out.writeBoolean(useSsl);
        try {
            // Mirrors readFields: a serialisation failure surfaces as an IOException.
            Serializer.writeObject(collections, out);
        } catch (SerializationException ex) {
            throw new IOException("Couldn't serialise collections:" + ex);
        }
        out.writeUTF(signature);
        out.writeBoolean(syncEnabled);
        out.writeBoolean(htmlEmail);
        out.writeBoolean(twoLineLayout);
        out.writeUTF(defaultFolder);
        out.writeInt(activationTracking);
        out.writeBoolean(setupComplete);
        out.writeBoolean(enableAddressLookup);
        out.writeInt(directPushHeartbeat);
        // Written after enableAddressLookup and directPushHeartbeat, matching the version 119
        // block in readFields.
        out.writeInt(serverEstimateWarningLevel);
        out.writeUTF(dateFormat);
        out.writeUTF(timeFormat);
        try {
            Serializer.writeObject(syncSchedule, out);
        } catch (SerializationException e) {
            throw new IOException("Serialization exception: " + e.getMessage());
        }
        out.writeInt(alertType);
        out.writeInt(plainTextTruncation);
        out.writeInt(htmlTextTruncation);
        out.writeBoolean(calendarInteractionDisabled);
        out.writeBoolean(saveInSent);
        out.writeBoolean(enableDiagnostics);
        out.writeUTF(diagnosticsLogPath);
        out.writeUTF(timeZoneId);
        out.writeUTF(midletHome);
        out.writeUTF(accountType);
        // Written unconditionally, matching readFields, which expects it just before firstRun for
        // versions 11005 and later.
        out.writeBoolean(ignoreSslTrust);
        out.writeBoolean(firstRun);
        // extraData must be non-null here, since writeUTF is given it directly; its field
        // initialiser sets it to an empty string.
        out.writeUTF(extraData);
        out.writeLong(extraLong);
        out.writeBoolean(showWelcome);
    }
}

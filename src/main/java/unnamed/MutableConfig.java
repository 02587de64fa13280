/*
 * Holds an editable copy of a Config and records which settings were changed through its setters,
 * so the edits can be merged onto another Config or turned back into a plain one. The constructor
 * copies every field and wraps each Collection in a PimList. Each setter normalizes or checks its
 * input and adds a key to the change list only when the value really differs. copyChanged builds a
 * fresh copy of a given Config and overlays only the changed fields and modified lists, while
 * toConfig copies everything.
 */
package unnamed;

import com.melreno.marja.client.models.Config;
import com.melreno.marja.services.data.Collection;
import com.melreno.marja.services.data.SyncSchedule;

import java.util.Enumeration;
import java.util.Vector;

public class MutableConfig extends Config {
    /**
     * Keys recorded by markChanged, without duplicates; copyChanged tests each key through
     * isChanged.
     */
    private Vector changedKeys;
    /**
     * Baseline copy of the schedule taken at construction, kept as a separate object from the
     * editable syncSchedule so later edits do not alter it.
     */
    private SyncSchedule originalSyncSchedule;
    
    /**
     * Every field of the given config is copied one to one; string fields share the same
     * references, while the schedule is copied.
     */
    public MutableConfig(Config config) {
        // Starts empty, so a freshly built instance reports no changed field.
        this.changedKeys = new Vector();
        this.collections = new Vector();
        Enumeration enumeration = config.collections.elements();

        while(enumeration.hasMoreElements()) {
            Collection collection = (Collection)enumeration.nextElement();
            // Each Collection is wrapped in a PimList in the original order, and copyChanged later
            // matches lists by that index.
            this.collections.addElement(new PimList(collection));
        }

        this.domain = config.domain;
        this.email = config.email;
        this.password = config.password;
        this.server = config.server;
        this.serverPort = config.serverPort;
        this.username = config.username;
        this.deviceId = config.deviceId;
        this.deviceType = config.deviceType;
        this.useSsl = config.useSsl;
        this.signature = config.signature;
        this.syncEnabled = config.syncEnabled;
        this.htmlEmail = config.htmlEmail;
        this.twoLineLayout = config.twoLineLayout;
        this.defaultFolder = config.defaultFolder;
        this.activationTracking = config.activationTracking;
        this.setupComplete = config.setupComplete;
        this.enableAddressLookup = config.enableAddressLookup;
        this.directPushHeartbeat = config.directPushHeartbeat;
        // Two separate copies are taken so the editable schedule and the baseline used by
        // isChanged are different objects.
        this.originalSyncSchedule = (SyncSchedule)config.syncSchedule.copy();
        this.syncSchedule = (SyncSchedule)config.syncSchedule.copy();
        this.serverEstimateWarningLevel = config.serverEstimateWarningLevel;
        this.dateFormat = config.dateFormat;
        this.timeFormat = config.timeFormat;
        this.timeZoneId = config.timeZoneId;
        this.alertType = config.alertType;
        this.plainTextTruncation = config.plainTextTruncation;
        this.htmlTextTruncation = config.htmlTextTruncation;
        this.calendarInteractionDisabled = config.calendarInteractionDisabled;
        this.saveInSent = config.saveInSent;
        this.enableDiagnostics = config.enableDiagnostics;
        this.diagnosticsLogPath = config.diagnosticsLogPath;
        this.midletHome = config.midletHome;
        this.accountType = config.accountType;
        this.ignoreSslTrust = config.ignoreSslTrust;
        this.firstRun = config.firstRun;
        this.extraData = config.extraData;
        this.extraLong = config.extraLong;
        this.showWelcome = config.showWelcome;
    }

    public final MutableConfig copyChanged(Config config) {
        // The result starts as a full copy of the given config with no recorded changes; the steps
        // below overlay only what this instance changed.
        MutableConfig result = new MutableConfig(config);

        // Lists are matched by index, so the given config must hold at least as many collections
        // as this one, in the same order; otherwise setElementAt throws
        // ArrayIndexOutOfBoundsException.
        for(int i = 0; i < this.collections.size(); ++i) {
            PimList setting;
            // isModified is asked of each list in this instance, not of the given config.
            if ((setting = (PimList)this.collections.elementAt(i)).isModified()) {
                // Only lists that report isModified replace the given config's entry; the others
                // keep the given config's values.
                result.collections.setElementAt(new PimList(setting), i);
            }
        }

        // Each field below is copied only when its key was recorded; for example, after
        // setDomain("a") on an instance whose domain was "b", result.domain becomes "a" while
        // every untouched field keeps the given config's value.
        if (this.isChanged("domain")) {
            result.domain = this.domain;
        }

        if (this.isChanged("emailAddress")) {
            result.email = this.email;
        }

        if (this.isChanged("password")) {
            result.password = this.password;
        }

        if (this.isChanged("serverHost")) {
            result.server = this.server;
        }

        if (this.isChanged("serverPort")) {
            result.serverPort = this.serverPort;
        }

        if (this.isChanged("userName")) {
            result.username = this.username;
        }

        if (this.isChanged("deviceId")) {
            result.deviceId = this.deviceId;
        }

        if (this.isChanged("deviceType")) {
            result.deviceType = this.deviceType;
        }

        if (this.isChanged("useSsl")) {
            result.useSsl = this.useSsl;
        }

        if (this.isChanged("signature")) {
            result.signature = this.signature;
        }

        if (this.isChanged("firstSync")) {
            result.syncEnabled = this.syncEnabled;
        }

        if (this.isChanged("htmlEmailEnabled")) {
            result.htmlEmail = this.htmlEmail;
        }

        if (this.isChanged("twoLineLayout")) {
            result.twoLineLayout = this.twoLineLayout;
        }

        if (this.isChanged("meetingSubjectFormat")) {
            result.defaultFolder = this.defaultFolder;
        }

        if (this.isChanged("activationTracking")) {
            result.activationTracking = this.activationTracking;
        }

        if (this.isChanged("setupComplete")) {
            result.setupComplete = this.setupComplete;
        }

        if (this.isChanged("enableAddressLookup")) {
            result.enableAddressLookup = this.enableAddressLookup;
        }

        if (this.isChanged("directPushHeartbeatInterval")) {
            result.directPushHeartbeat = this.directPushHeartbeat;
        }

        if (this.isChanged("syncSchedule")) {
            // Unlike the other fields, the schedule is passed through copy() instead of being
            // assigned directly.
            result.syncSchedule = (SyncSchedule)this.syncSchedule.copy();
        }

        if (this.isChanged("serverEstimateLimit")) {
            result.serverEstimateWarningLevel = this.serverEstimateWarningLevel;
        }

        if (this.isChanged("dateFormat")) {
            result.dateFormat = this.dateFormat;
        }

        if (this.isChanged("timeFormat")) {
            result.timeFormat = this.timeFormat;
        }

        if (this.isChanged("timeZoneId")) {
            result.timeZoneId = this.timeZoneId;
        }

        if (this.isChanged("alertType")) {
            result.alertType = this.alertType;
        }

        if (this.isChanged("plainTextTruncation")) {
            result.plainTextTruncation = this.plainTextTruncation;
        }

        if (this.isChanged("htmlTextTruncation")) {
            result.htmlTextTruncation = this.htmlTextTruncation;
        }

        if (this.isChanged("disableCalendarInteraction")) {
            result.calendarInteractionDisabled = this.calendarInteractionDisabled;
        }

        if (this.isChanged("saveInSent")) {
            result.saveInSent = this.saveInSent;
        }

        if (this.isChanged("diagnosticsEnabled")) {
            result.enableDiagnostics = this.enableDiagnostics;
        }

        if (this.isChanged("diagnosticsLogPath")) {
            result.diagnosticsLogPath = this.diagnosticsLogPath;
        }

        if (this.isChanged("MIDletHome")) {
            result.midletHome = this.midletHome;
        }

        if (this.isChanged("accountType")) {
            result.accountType = this.accountType;
        }

        if (this.isChanged("ignoreSslTrust")) {
            result.ignoreSslTrust = this.ignoreSslTrust;
        }

        if (this.isChanged("firstRun")) {
            result.firstRun = this.firstRun;
        }

        if (this.isChanged("updateResult")) {
            result.extraData = this.extraData;
        }

        if (this.isChanged("lastCheckForUpdate")) {
            result.extraLong = this.extraLong;
        }

        if (this.isChanged("prohibitExternalLocation")) {
            result.showWelcome = this.showWelcome;
        }

        return result;
    }

    /**
     * Copies every field, changed or not. Each PimList is turned back into a Collection in the
     * same order.
     */
    public final Config toConfig() {
        // The returned Config gets a new empty Vector, so its collections list is a different
        // Vector from the one this instance holds.
        Config config;
        (config = new Config()).collections = new Vector();
        Enumeration enumeration = this.collections.elements();

        while(enumeration.hasMoreElements()) {
            PimList setting = (PimList)enumeration.nextElement();
            config.collections.addElement(setting.toCollection());
        }

        config.domain = this.domain;
        config.email = this.email;
        config.password = this.password;
        config.server = this.server;
        config.serverPort = this.serverPort;
        config.username = this.username;
        config.deviceId = this.deviceId;
        config.deviceType = this.deviceType;
        config.useSsl = this.useSsl;
        config.signature = this.signature;
        config.syncEnabled = this.syncEnabled;
        config.htmlEmail = this.htmlEmail;
        config.twoLineLayout = this.twoLineLayout;
        config.defaultFolder = this.defaultFolder;
        config.activationTracking = this.activationTracking;
        config.setupComplete = this.setupComplete;
        config.enableAddressLookup = this.enableAddressLookup;
        config.directPushHeartbeat = this.directPushHeartbeat;
        config.syncSchedule = (SyncSchedule)this.syncSchedule.copy();
        config.serverEstimateWarningLevel = this.serverEstimateWarningLevel;
        config.dateFormat = this.dateFormat;
        config.timeFormat = this.timeFormat;
        config.timeZoneId = this.timeZoneId;
        config.alertType = this.alertType;
        config.plainTextTruncation = this.plainTextTruncation;
        config.htmlTextTruncation = this.htmlTextTruncation;
        config.calendarInteractionDisabled = this.calendarInteractionDisabled;
        config.saveInSent = this.saveInSent;
        config.enableDiagnostics = this.enableDiagnostics;
        config.diagnosticsLogPath = this.diagnosticsLogPath;
        config.midletHome = this.midletHome;
        config.accountType = this.accountType;
        config.ignoreSslTrust = this.ignoreSslTrust;
        config.firstRun = this.firstRun;
        config.extraData = this.extraData;
        config.extraLong = this.extraLong;
        config.showWelcome = this.showWelcome;
        return config;
    }

    /**
     * For every key except syncSchedule, a field counts as changed once its setter stored a
     * different value, even if a later call restores the original, because keys are never removed.
     */
    private boolean isChanged(String key) {
        if ("syncSchedule".equals(key)) {
            // the schedule counts as changed when it differs from the one copied at construction
            return !this.syncSchedule.equals(this.originalSyncSchedule);
        } else {
            // Membership is tested through Vector.contains with String.equals, so keys must match
            // exactly, including case, as with MIDletHome.
            return this.changedKeys.contains(key);
        }
    }

    /**
     * Appends the key only once, so the list holds no duplicates however often a setter runs.
     */
    private void markChanged(String key) {
        if (!this.changedKeys.contains(key)) {
            this.changedKeys.addElement(key);
        }
    }

    /**
     * Returns the first list whose getType equals type, scanning in list order, or null when none
     * matches or the list is empty.
     */
    public final PimList findByType(int type) {
        Enumeration enumeration = this.collections.elements();

        PimList setting;
        do {
            if (!enumeration.hasMoreElements()) {
                return null;
            }
        } while((setting = (PimList)enumeration.nextElement()).getType() != type);

        return setting;
    }

    /**
     * Replaces the first list with the same type in place, keeping its position; if no list has
     * that type, nothing is added. No key is recorded, so copyChanged carries the new list over
     * only if its isModified returns true.
     */
    public final void replaceByType(PimList setting) {
        for(int i = 0; i < this.collections.size(); ++i) {
            if (((PimList)this.collections.elementAt(i)).getType() == setting.getType()) {
                this.collections.setElementAt(setting, i);
                return;
            }
        }

    }

    /**
     * Null is stored as the empty string, so passing null when the address is already empty
     * records no change; the other string setters that default to empty behave the same way.
     */
    public final void setEmailAddress(String emailAddress) {
        if (emailAddress == null) {
            emailAddress = "";
        }

        if (!emailAddress.equals(this.email)) {
            this.email = emailAddress;
            this.markChanged("emailAddress");
        }

    }

    public final void setDomain(String domain) {
        if (domain == null) {
            domain = "";
        }

        if (!domain.equals(this.domain)) {
            this.domain = domain;
            this.markChanged("domain");
        }

    }

    public final void setUserName(String userName) {
        if (userName == null) {
            userName = "";
        }

        if (!userName.equals(this.username)) {
            this.username = userName;
            this.markChanged("userName");
        }

    }

    public final void setPassword(String password) {
        if (password == null) {
            password = "";
        }

        if (!password.equals(this.password)) {
            this.password = password;
            this.markChanged("password");
        }

    }

    public final void setServerHost(String serverHost) {
        if (serverHost == null) {
            serverHost = "";
        }

        if (!serverHost.equals(this.server)) {
            this.server = serverHost;
            this.markChanged("serverHost");
        }

    }

    private void setServerPort(int port) {
        if (port >= 0 && port <= '\uffff') {
            if (port != this.serverPort) {
                this.serverPort = port;
                this.markChanged("serverPort");
            }

        } else {
            throw new IllegalArgumentException("serverPort " + port + " not in range [0,65535]");
        }
    }

    public final void setUseSsl(boolean useSsl) {
        if (useSsl != this.useSsl) {
            this.useSsl = useSsl;
            this.markChanged("useSsl");
        }

        // The port is set on every call, even when useSsl is unchanged, so any earlier port
        // becomes 443 with SSL or 80 without; for example, setUseSsl(true) on a config using port
        // 8443 stores 443 and records serverPort as changed.
        if (useSsl) {
            this.setServerPort(443);
        } else {
            this.setServerPort(80);
        }

    }

    public final void setTimeZoneId(String timeZoneId) {
        // A blank id, or one the repository returns no info for, falls back to UTC, so this setter
        // stores either an id the repository resolves or UTC.
        TimeZoneRepository repository = new TimeZoneRepository();
        if (StringUtil3.isBlank(timeZoneId) || repository.getTimeZoneInfo(timeZoneId) == null) {
            timeZoneId = "UTC";
        }

        if (!timeZoneId.equals(this.timeZoneId)) {
            this.timeZoneId = timeZoneId;
            this.markChanged("timeZoneId");
        }

    }

    public final void setSignature(String signature) {
        if (signature == null) {
            signature = "";
        }

        if (!signature.equals(this.signature)) {
            this.signature = signature;
            this.markChanged("signature");
        }

    }

    public final void setActivationTracking(int activationTracking) {
        // Only 0, 1 and 2 are accepted; any other value throws IllegalArgumentException before
        // anything is stored.
        switch(activationTracking) {
            case 0:
            case 1:
            case 2:
                if (activationTracking != this.activationTracking) {
                    this.activationTracking = activationTracking;
                    this.markChanged("activationTracking");
                }

                return;
            default:
                throw new IllegalArgumentException("Illegal value " + activationTracking + " for activation tracking");
        }
    }

    public final void setAlertType(int alertType) {
        // Values other than 0 and 1 are ignored without an exception, leaving the current alert
        // type and the change list untouched.
        if (alertType != 0 && alertType != 1) {
        } else {
            if (alertType != this.alertType) {
                this.alertType = alertType;
                this.markChanged("alertType");
            }

        }
    }

    // the argument is ignored; setup is always marked complete
    public final void setSetupComplete(boolean setupComplete) {
        // The key is recorded only when the flag was false before; once it is true, further calls
        // do nothing.
        if (true != this.setupComplete) {
            this.setupComplete = true;
            this.markChanged("setupComplete");
        }

    }

    public final void setEnableAddressLookup(boolean enableAddressLookup) {
        if (enableAddressLookup != this.enableAddressLookup) {
            this.enableAddressLookup = enableAddressLookup;
            this.markChanged("enableAddressLookup");
        }

    }

    // the argument is ignored; the flag is always cleared
    public final void clearFirstSync(boolean value) {
        // The key is recorded only by the first call that finds the flag set; later calls do
        // nothing.
        if (this.syncEnabled) {
            this.syncEnabled = false;
            this.markChanged("firstSync");
        }

    }

    /**
     * Any int is accepted here, including zero or a negative value, with no range check.
     */
    public final void setServerEstimateLimit(int limit) {
        if (limit != this.serverEstimateWarningLevel) {
            this.serverEstimateWarningLevel = limit;
            this.markChanged("serverEstimateLimit");
        }

    }

    public final void setPlainTextTruncation(int truncation) {
        // Accepts 512 to 102400 inclusive; for example, 256 throws IllegalArgumentException and
        // leaves the current value in place.
        if (truncation >= 512 && truncation <= 102400) {
            if (truncation != this.plainTextTruncation) {
                this.plainTextTruncation = truncation;
                this.markChanged("plainTextTruncation");
            }

        } else {
            throw new IllegalArgumentException("plain text truncation must"+" be between 512 and 102400.");
        }
    }

    public final void setHtmlTextTruncation(int truncation) {
        // The HTML limit has a higher floor of 4096 and the same 102400 ceiling.
        if (truncation >= 4096 && truncation <= 102400) {
            if (truncation != this.htmlTextTruncation) {
                this.htmlTextTruncation = truncation;
                this.markChanged("htmlTextTruncation");
            }

        } else {
            throw new IllegalArgumentException("html text truncation must"+" be between 4096 and 102400.");
        }
    }

    /**
     * Boolean setters like this one record a key only when the new value differs, so calling with
     * the current value leaves the change list as it was.
     */
    public final void setHtmlEmailEnabled(boolean enabled) {
        if (enabled != this.htmlEmail) {
            this.htmlEmail = enabled;
            this.markChanged("htmlEmailEnabled");
        }

    }

    public final void setTwoLineLayout(boolean twoLineLayout) {
        if (twoLineLayout != this.twoLineLayout) {
            this.twoLineLayout = twoLineLayout;
            this.markChanged("twoLineLayout");
        }

    }

    public final void setSaveInSent(boolean saveInSent) {
        if (saveInSent != this.saveInSent) {
            this.saveInSent = saveInSent;
            this.markChanged("saveInSent");
        }

    }

    public final void setMeetingSubjectFormat(String format) {
        // Input for which StringUtil3.isWhitespaceOnly is true is stored as the empty string.
        if (StringUtil3.isWhitespaceOnly(format)) {
            format = "";
        }

        if (format != this.defaultFolder) {
            this.defaultFolder = format;
            this.markChanged("meetingSubjectFormat");
        }

    }

    public final void setDirectPushHeartbeatInterval(int interval) {
        if (interval != this.directPushHeartbeat) {
            this.directPushHeartbeat = interval;
            this.markChanged("directPushHeartbeatInterval");
        }

    }

    public final void setSyncSchedule(SyncSchedule syncSchedule) {
        // Null is rejected with NullPointerException; otherwise the given object is stored as is,
        // while copyChanged and toConfig pass it on through copy().
        if (syncSchedule == null) {
            throw new NullPointerException("MutableConfig - syncSchedule may not be null");
        } else {
            this.syncSchedule = syncSchedule;
            this.markChanged("syncSchedule");
        }
    }

    public final void setDisableCalendarInteraction(boolean disabled) {
        if (disabled != this.calendarInteractionDisabled) {
            this.calendarInteractionDisabled = disabled;
            this.markChanged("disableCalendarInteraction");
        }

    }

    public final void setDiagnosticsEnabled(boolean enabled) {
        if (enabled != this.enableDiagnostics) {
            this.enableDiagnostics = enabled;
            this.markChanged("diagnosticsEnabled");
        }

    }

    public final void setDiagnosticsLogPath(String path) {
        if (path == null) {
            path = "";
        }

        if (!path.equals(this.diagnosticsLogPath)) {
            this.diagnosticsLogPath = path;
            this.markChanged("diagnosticsLogPath");
        }

    }

    /**
     * Unlike most string setters here, null is rejected with NullPointerException rather than
     * turned into an empty string.
     */
    public final void setMidletHome(String midletHome) {
        if (midletHome == null) {
            throw new NullPointerException("MIDletHome cannot be null");
        } else {
            if (!midletHome.equals(this.midletHome)) {
                this.midletHome = midletHome;
                this.markChanged("MIDletHome");
            }

        }
    }

    public final void setAccountType(String accountType) {
        // Only the two account type strings written here and the empty string are accepted; null
        // throws NullPointerException and any other string throws IllegalArgumentException.
        if (accountType == null) {
            throw new NullPointerException("MutableConfig - acountType must not be null");
        } else if (!accountType.equals("Windows Live™ Hotmail") && !accountType.equals("Microsoft Exchange") && !accountType.equals("")) {
            throw new IllegalArgumentException("Invalid account type: " + accountType);
        } else {
            if (accountType != this.accountType) {
                this.accountType = accountType;
                this.markChanged("accountType");
            }

        }
    }

    // the flag takes the value of the argument
    public final void setIgnoreSslTrust(boolean ignoreSslTrust) {
        if (ignoreSslTrust != this.ignoreSslTrust) {
            this.ignoreSslTrust = ignoreSslTrust;
            this.markChanged("ignoreSslTrust");
        }

    }

    /**
     * Null is stored as the empty string, and the updateResult key decides whether copyChanged
     * carries this value over.
     */
    public final void setUpdateResult(String updateResult) {
        if (updateResult == null) {
            updateResult = "";
        }

        if (!updateResult.equals(this.extraData)) {
            this.extraData = updateResult;
            this.markChanged("updateResult");
        }

    }

    /**
     * Any differing long, including zero or a negative value, is stored and recorded; no range is
     * enforced.
     */
    public final void setLastCheckForUpdate(long lastCheck) {
        if (lastCheck != this.extraLong) {
            this.extraLong = lastCheck;
            this.markChanged("lastCheckForUpdate");
        }

    }

    /**
     * Stores the argument as given; copyChanged copies it only after such a change has been
     * recorded.
     */
    public final void setProhibitExternalLocation(boolean prohibit) {
        if (prohibit != this.showWelcome) {
            this.showWelcome = prohibit;
            this.markChanged("prohibitExternalLocation");
        }

    }
}

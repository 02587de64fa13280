/*
 * Builds the upload payload from a Vector of SessionRecord objects as a JsonObject tree. The first
 * record alone supplies the header (the application id) and a context object of device, software,
 * version, carrier, locale, library and platform fields. Cell details are added according to the
 * Settings location mode and anonymity flag. Every event of every record becomes one object in a
 * shared entries array, each with its own attribute object. All of this sits under the root key of
 * an outer wrapper, which is set last, so an exception raised while building returns the wrapper
 * empty.
 */
package unnamed;

import java.util.Vector;

final class JsonEncoder {

    /**
     * Short wire keys written into the output; changing any of them changes the produced payload.
     */
    private static String ROOT_KEY = "e";
    private static String HEADER_KEY = "h";
    private static String APP_ID_KEY = "ak";
    private static String APP_NAME_KEY = "at";
    private static String CONTEXT_KEY = "c";
    private static String DEVICE_KEY = "dt";
    private static String SOFTWARE_KEY = "mi";
    private static String OS_KEY = "av";
    private static String CARRIER_KEY = "cr";
    private static String RUNTIME_KEY = "rc";
    private static String LOCALE_KEY = "al";
    private static String LIBRARY_VERSION_KEY = "nv";
    private static String ENTRIES_KEY = "b";
    private static String START_TIME_KEY = "ts";
    private static String END_TIME_KEY = "tz";
    private static String ID_KEY = "s";
    private static String TYPE_KEY = "et";
    private static String NAME_KEY = "ev";
    private static String SIZE_KEY = "si";
    private static String PARAMS_KEY = "tt";
    private static String IMEI_KEY = "ui";
    private static String PLATFORM_KEY = "pn";
    private static String PLATFORM_VERSION_KEY = "pv";
    private static String CELL_ID_KEY = "cid";
    private static String LAC_KEY = "lac";

    /**
     * A null Vector gives an empty object; an empty Vector gives a wrapper whose root object has
     * neither context nor entries.
     */
    @SuppressWarnings("unchecked")
    static JsonObject buildReport(final Vector sessions) {

        if (sessions == null) {
            return new JsonObject();
        }

        final JsonObject wrapper = new JsonObject();

        try {

            SessionRecord record;

            final JsonObject e = new JsonObject();
            final JsonObject h = new JsonObject();

            // Header, context and session parameters come only from the first record; later
            // records contribute events only.
            if (sessions.size() > 0) {
                record = (SessionRecord) sessions.elementAt(0);
                h.addValue(APP_ID_KEY, record.appId);
                h.addValue(APP_NAME_KEY, "app");
                final JsonObject context = new JsonObject();
                context.addValue(DEVICE_KEY, record.info.second);
                context.addValue(SOFTWARE_KEY, record.info.first);
                context.addValue(OS_KEY, record.appVersion);
                // The carrier is left out when it equals the text "null", which is a string rather
                // than a null reference; the same test is applied to the locale.
                if (!record.info.third.equals("null")) {
                    context.addValue(CARRIER_KEY, record.info.third);
                }

                // The debug read of the mode is guarded, so a failure there cannot stop encoding;
                // the same call is made unguarded on the next check.
                try {
                    Logger2.logDebug("location mode: "
                            + Settings.getLocationMode());
                } catch (final Exception ex) {

                }

                // Any mode other than OFF, whether passive or active, adds the cell-id system
                // property under the runtime key; if the property is absent, the value passed is
                // null.
                if (Settings.getLocationMode() != LocationMode.OFF.getMode()) {
                    context.addValue(RUNTIME_KEY, System.getProperty("com.nokia.mid.cellid"));
                }
                if (!record.locale.equals("null")) {
                    context.addValue(LOCALE_KEY, record.locale);
                }
                context.addValue(LIBRARY_VERSION_KEY, "j2me 2.1.5");

                // The device identifier is sent only when not anonymous and the platform exposes
                // it, and then only as a base64 SHA-1 hash.
                if (!Settings.isAnonymous()
                        && System.getProperty("com.nokia.mid.imei") != null) {
                    final String imei = System.getProperty("com.nokia.mid.imei");
                    String hashedImei = null;
                    if (imei != null) {
                        hashedImei = StringUtil.base64Sha1(imei);
                        Logger2.logInfo("IMEI: " + hashedImei);
                    }
                    context.addValue(IMEI_KEY, hashedImei);
                }

                context.addValue(PLATFORM_KEY, "S40");
                final String ver = new PlatformInfo().platformVersion;
                // The platform version is optional: a null from PlatformInfo omits the key.
                if (ver != null) {
                    context.addValue(PLATFORM_VERSION_KEY, ver);
                }

                // Detailed cell data is collected only in ACTIVE mode combined with anonymous
                // mode.
                if (Settings.getLocationMode() == LocationMode.ACTIVE.getMode()
                        && Settings.isAnonymous()) {
                    Logger2.logInfo("Getting CELL ID information...");
                    String cid = null;

                    // On multi-SIM devices, SIM 1 is tried first; SIM 2 is consulted only when SIM
                    // 1 gives nothing and a second SIM identity property exists. The LAC lookup
                    // below follows the same order.
                    if (PlatformInfo.isMultiSim()) {
                        cid = System
                                .getProperty("com.nokia.multisim.cellid.sim1");

                        if (cid == null && System.getProperty("com.nokia.multisim.imsi.sim2") != null) {
                            cid = System
                                    .getProperty("com.nokia.multisim.cellid.sim2");
                        }
                    } else {
                        cid = System.getProperty("com.nokia.mid.cellid");
                    }

                    Logger2.logInfo("Cell ID: " + cid);

                    Logger2.logInfo("Getting LAC information...");
                    String lac = null;

                    if (PlatformInfo.isMultiSim()) {
                        lac = System.getProperty("com.nokia.multisim.lac.sim1");

                        if (lac == null && System.getProperty("com.nokia.multisim.imsi.sim2") != null) {
                            lac = System
                                    .getProperty("com.nokia.multisim.lac.sim2");
                        }
                    } else {
                        lac = System.getProperty("com.nokia.mid.lac");
                    }

                    Logger2.logInfo("LAC: " + lac);

                    if (cid != null) {
                        context.addValue(CELL_ID_KEY, cid);
                    }

                    if (lac != null) {
                        context.addValue(LAC_KEY, lac);
                    }
                }

                e.addValue(CONTEXT_KEY, context);

                e.addValue(HEADER_KEY, h);

                final JsonObject pnvTuples = new JsonObject();
                Parameter param;

                // Session-level parameters; the params key is written only when at least one
                // exists, so an empty object never appears.
                for (int i = 0; i < record.params.size(); i++) {
                    param = (Parameter) record.params.elementAt(i);
                    pnvTuples.addValue(param.name, param.value);
                }
                if (pnvTuples.entries.size() > 0) {
                    e.addValue(PARAMS_KEY, pnvTuples);
                }
            }

            final JsonArray entriesArray = new JsonArray();
            int i, u;
            // Events from all records are flattened into one array, in record order and then event
            // order.
            for (i = 0; i < sessions.size(); i++) {

                record = (SessionRecord) sessions.elementAt(i);
                final Vector events = record.entries;
                for (u = 0; u < events.size(); u++) {

                    final Event4 event = (Event4) events.elementAt(u);
                    final JsonObject values = new JsonObject();
                    // Timestamp and timezone offset are boxed as Long, so the serializer writes
                    // them as bare numbers. The other four fields are converted through
                    // StringBuffer.append, so they are always written as quoted strings even when
                    // numeric.
                    values.addValue(START_TIME_KEY, new Long(
                            event.getTimestamp()));
                    values.addValue(END_TIME_KEY, new Long(
                            event.getTimezoneOffset()));
                    values.addValue(ID_KEY, new StringBuffer()
                            .append(event.getValue()).toString());
                    values.addValue(TYPE_KEY, new StringBuffer()
                            .append(event.getType()).toString());
                    values.addValue(NAME_KEY, new StringBuffer()
                            .append(event.getName()).toString());
                    values.addValue(SIZE_KEY, new StringBuffer()
                            .append(event.getExtra()).toString());

                    entriesArray.addItem(values);

                    final JsonObject pnvTuple = new JsonObject();

                    Parameter param;
                    for (int params = 0; params < event.getAttributes().size(); params++) {
                        param = (Parameter) event.getAttributes()
                                .elementAt(params);
                        pnvTuple.addValue(param.name, param.value);
                    }

                    // As at session level, an event with no attributes gets no params key.
                    if (pnvTuple.entries.size() > 0) {
                        values.addValue(PARAMS_KEY, pnvTuple);
                    }
                }
            }

            // The entries key is omitted when no record had any events.
            if (entriesArray.items.size() > 0) {
                e.addValue(ENTRIES_KEY, entriesArray);
            }
            wrapper.setValue(ROOT_KEY, e);

        } catch (final JsonException e) {
            Logger2.logError(e.getMessage(), e);
        } catch (final ProtocolException e) {
            Logger2.logError(e.getMessage(), e);
        }
        return wrapper;
    }
}

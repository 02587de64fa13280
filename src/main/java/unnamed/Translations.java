package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class to provide access to user-readable but locale-specific strings.
 */
public final class Translations {

    private static final Object lock = new Object();

    // if not using in-memory resources, cached resources

    private static short[][] argIndexCache;
    private static String[][] argPrefixCache;
    private static String[] plainCache;
    private static String[] singlePrefixCache;
    private static String[] singleSuffixCache;

    // if using in-memory resources

    private static short[][] argIndexes;
    private static String[][] argPrefixes;
    private static String[] plainStrings;
    private static String[] singlePrefixes;
    private static String[] singleSuffixes;
    
    // whether the in-memory resources are used
    
    private static boolean inMemory = false;

    // the string token associated with the current locale
    public static String language = "en";
    // the character representing the decimal / radix point for this locale
    public static char decimalSeparator = '.';

    // the locale of the currently set bundle
    private static String bundleLocale = currentLocale();
    // the system locale the bundle was last loaded for
    private static String loadedLocale = currentLocale();

    private static void loadBundle() {
	try {
	    DataInputStream dis = null;
	    // try to read the new bundle with the same locale
	    // as the system locale
	    InputStream is = null;
	    String systemLocale = null;
	    systemLocale = currentLocale();
	    loadedLocale = systemLocale;
	    final String localeName = systemLocale;
	    String bundleName = null;
	    if (localeName != null) {
		bundleName = "/" + localeName + ".loc";
		is = Translations.class.getResourceAsStream(bundleName);
		// Fallback order: full locale such as "fr_CA", then the two-letter language, with any
		// Chinese locale going to zh_TW, then en_GB.
		if (is == null && localeName.length() > 2) {
		    if(!localeName.startsWith("zh")) {
			bundleName = "/" + localeName.substring(0, 2) + ".loc";
			is = Translations.class.getResourceAsStream(bundleName);
		    } else {
			bundleName = "/" + "zh_TW.loc";
			is = Translations.class.getResourceAsStream(bundleName);	
		    }
		}
	    }
	    if (is == null) {
		// could not load a new bundle, load GB english instead
		bundleName = "/en_GB.loc";
		is = Translations.class.getResourceAsStream(bundleName);
	    }
	    if (is != null) {
		dis = new DataInputStream(is);
	    }
	    if (dis != null) {
		readBundle(dis);
	    }
	} catch (Exception e) {
	    // couldn't set it. Nothing we can do.
	}
    }

    /**
     * Get the plain translated string for the given string ID, using the preferred locale.
     *
     * @param id The ID of the string to retrieve.
     * @return The translated string, or an empty string if it cannot be found.
     */
    public static String getString(int id) {
	checkLocale();
	if (!inMemory) {
	    try {
		String plain = plainCache[id];

		// A cache miss rereads the bundle from its start and skips earlier entries, so each first
		// lookup costs time proportional to the id.
		if (plain == null) {
		    Log.debug("Cache miss for plain id " + id);

		    DataInputStream dis = openBundleStream();

		    int entryCount = dis.readInt();
		    for (int count = 0; count < entryCount; count++) {
			if (count == id) {
			    plain = plainCache[id] = dis.readUTF();
			    break;
			} else {
			    dis.readUTF();
			}
		    }
		}
		return plain;
	    } catch (IOException ioe) {
		// An id past the end of the bundle leaves plain null, which is returned as is; only a read
		// error gives "".
		return "";
	    }
	} else {
	    return getPlainStrings()[id];
	}
    }

    /**
     * Get a constructed string from the currently loaded translations.
     * The format in the translations will be used. The value will
     * be substituted for any formatting statements, existing or not.
     *
     * @param id The ID of the format to retrieve.
     * @param value The value to substitue.
     * @return The constructed string, or an empty string if it cannot be constructed.
     */
    public static String getFormatted(int id, String value) {
	checkLocale();
	String prefix, suffix;
	if (!inMemory) {
	    try {
		prefix = singlePrefixCache[id];
		suffix = singleSuffixCache[id];

		if (prefix == null || suffix == null) {
		    Log.debug("Cache miss for single id " + id);

		    DataInputStream dis = openBundleStream();

		    // The bundle layout is: plain strings, then prefix and suffix pairs, then
		    // multi-argument entries, each section led by its count; these skips must follow that
		    // order.
		    final int plainCount = dis.readInt();
		    for (int count = 0; count < plainCount; count++) {
			dis.readUTF();
		    }
		    final int singleCount = dis.readInt();
		    for (int count = 0; count < singleCount; count++) {
			if (count == id) {
			    prefix = singlePrefixCache[id] = dis.readUTF();
			    suffix = singleSuffixCache[id] = dis.readUTF();
			    break;
			} else {
			    dis.readUTF();
			    dis.readUTF();
			}
		    }
		}
	    } catch (IOException ioe) {
		return "";
	    }
	} else {
	    prefix = getSinglePrefixes()[id];
	    suffix = getSingleSuffixes()[id];
	}
	final StringBuffer sb = new StringBuffer();
	sb.append(prefix);
	sb.append(value);
	sb.append(suffix);
	return sb.toString();
    }

    private static DataInputStream openBundleStream() throws IOException {
	InputStream is = null;
	String bundleName = null;
	final String locale = bundleLocale;
	DataInputStream dis = null;
	if (locale != null) {
	    bundleName = "/" + locale + ".loc";

	    is = Translations.class.getResourceAsStream(bundleName);
	    if (is == null && locale.length() > 2) {
		bundleName = "/" + locale.substring(0, 2) + ".loc";
		is = Translations.class.getResourceAsStream(bundleName);
	    }
	}
	if (is == null) {
	    bundleName = "/en_GB.loc";
	    is = Translations.class.getResourceAsStream(bundleName);
	}
	if (is == null) {
            throw new IOException(
                "unable to load translations from " + bundleName + ": no input stream");
	}
	dis = new DataInputStream(is);
	return dis;
    }

    public static String getWithArgs(int id, String[] args) {
	checkLocale();
	String[] strings;
	if (!inMemory) {
	    try {
		short[] indexes = argIndexCache[id];
		String[] prefixes = argPrefixCache[id];

		if (indexes == null || prefixes == null) {
		    DataInputStream dis = openBundleStream();

		    final int plainCount = dis.readInt();
		    for (int count = 0; count < plainCount; count++) {
			dis.readUTF();
		    }
		    final int singleCount = dis.readInt();
		    for (int count = 0; count < singleCount; count++) {
			dis.readUTF();
			dis.readUTF();
		    }
		    final int argCount = dis.readInt();

		    for (int count = 0; count < argCount; count++) {
			if (count == id) {
			    // Each entry holds n text parts and n-1 argument indexes, both counted by one
			    // unsigned byte.
			    final int partCount = dis.readUnsignedByte();
			    prefixes = argPrefixCache[id] = new String[partCount];

			    for (int argN = 0; argN < partCount; argN++) {
				prefixes[argN] = dis.readUTF();
			    }

			    indexes = argIndexCache[id] = new short[partCount - 1];

			    for (int argN = 0; argN < partCount - 1; argN++) {
				indexes[argN] = (short) dis.readUnsignedByte();
			    }
			    break;
			} else {
			    final int partCount = dis.readUnsignedByte();
			    for (int argN = 0; argN < partCount; argN++) {
				dis.readUTF();
			    }
			    for (int partN = 0; partN < partCount - 1; partN++) {
				dis.readUnsignedByte();
			    }
			}
		    }
		}

		strings = new String[indexes.length];

		for (int count = 0; count < strings.length; count++) {
		    // indexes maps each slot to an argument, so translations can reorder them: parts ["A
		    // ","-",""] and indexes [1,0] with args {x,y} give "A y-x".
		    strings[count] = args[indexes[count]];
		}

		final StringBuffer sb = new StringBuffer();
		// interleave prefixes and argument values, then append the remaining prefixes
		for (int count = 0; count < strings.length; count++) {
		    sb.append(prefixes[count]).append(strings[count]);
		}
		// There is one more text part than there are arguments, so the trailing text is appended
		// after the loop.
		for (int count = strings.length; count < prefixes.length; count++) {
		    sb.append(prefixes[count]);
		}

		return sb.toString();
	    } catch (IOException ioe) {
		return "";
	    }
	} else {
	    return formatArgs(args, id);
	}
    }

    private static void checkLocale() {
        final String systemLocale = currentLocale();
        // The bundle is loaded when none has been loaded yet or the device locale has changed since
        // the last load; the check is repeated under the lock so two threads do not both reload.
        if (needsLoad(systemLocale)) {
        synchronized (lock) {
            if (needsLoad(systemLocale)) {
                    loadBundle();
                }
            }
        }
    }
    
    private static boolean needsLoad(String systemLocale) {
        if (plainCache == null) {
            return true;
        }
        return loadedLocale == null ? systemLocale != null : !loadedLocale.equals(systemLocale);
    }

    private static String currentLocale() {
        final String systemLocale = System.getProperty("microedition.locale");
        // The locale is taken from the platform property with '-' turned into '_', so "en-GB"
        // looks up "/en_GB.loc".
        return systemLocale == null ? null : systemLocale.replace('-', '_');
    }
    
    /**
     * Construct a string from a format and a set of parameters.
     */
    private static String formatArgs(String[] vals, int id) {
	final short[] argIndexes = getArgIndexes()[id];
	String[] strings;
	if (argIndexes != null) {
	    strings = new String[argIndexes.length];
	    for (int n = 0; n < strings.length; n++) {
		strings[n] = vals[argIndexes[n]];
	    }
	} else {
	    // With no index table the arguments are used in their given order.
	    strings = vals;
	}
	final String[] prefixes = getArgPrefixes()[id];
	final StringBuffer sb = new StringBuffer();
	// interleave prefixes and argument values, then append the remaining prefixes
	for (int n = 0; n < strings.length; n++) {
	    sb.append(prefixes[n]).append(strings[n]);
	}
	for (int n = strings.length; n < prefixes.length; n++) {
	    sb.append(prefixes[n]);
	}
	return sb.toString();
    }

    /**
     * Read resources from a data input.
     */
    private static void readBundle(DataInput in) throws IOException {

	try {
	    // plain strings

	    final int pn = in.readInt();
	    final String[] plain = new String[pn];
	    for (int n = 0; n < pn; n++) {
		plain[n] = in.readUTF();
	    }
	    plainStrings = plain;
	    // Caches are created afresh on every load, sized for the bundle just read.
	    plainCache = new String[pn];

	    // single strings that get an arg substituted in them

	    final int sn = in.readInt();
	    final String[] prefix = new String[sn];
	    final String[] suffix = new String[sn];
	    for (int n = 0; n < sn; n++) {
		final String pre = in.readUTF();
		final String suf = in.readUTF();
		prefix[n] = pre;
		suffix[n] = suf;
	    }
	    singlePrefixes = prefix;
	    singleSuffixes = suffix;
	    singlePrefixCache = new String[sn];
	    singleSuffixCache = new String[sn];

	    // strings with multiple argument substitutions

	    final int nn = in.readInt();
	    final String[][] pr = new String[nn][];
	    final short[][] in2 = new short[nn][];
	    for (int n = 0; n < nn; n++) {
		final int argLen = in.readUnsignedByte();
		final String[] parts = new String[argLen];
		for (int part = 0; part < argLen; part++) {
		    parts[part] = in.readUTF();
		}
		final short[] ind = new short[argLen - 1];
		for (int ix = 0; ix < argLen - 1; ix++) {
		    ind[ix] = (short) in.readUnsignedByte();
		}
		pr[n] = parts;
		in2[n] = ind;
	    }
	    argIndexes = in2;
	    argPrefixes = pr;

	    argIndexCache = new short[nn][];
	    argPrefixCache = new String[nn][];

	    // language info

	    bundleLocale = language = in.readUTF();
            in.readUTF();

	    // remaining locale settings; only the decimal separator is kept
	    in.readChar();
	    in.readChar();
	    decimalSeparator = in.readChar();
	    in.readChar();
	    in.readChar();
	    in.readChar();
	    in.readChar();

	    in.readUTF();
            final String format2 = in.readUTF();
	    // The extra three strings are present only when the second format is non-empty; skipping
	    // them keeps the read position aligned.
	    if (format2.length() > 0) {
		in.readUTF();
		in.readUTF();
		in.readUTF();
	    }
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    throw new IOException(e.toString());
	}
    }

    /*
     * Methods to use if running with in-memory bundle data
     */

    /**
     * Run in in-memory mode.
     * Set whether the Translations class keeps all data read
     * from the bundle in memory.
     * @param on True to keep all strings in memory, false to read them on demand.
     */
    public static void setInMemory(boolean on) {
	synchronized (lock) {
	    if (inMemory == on) {
		return;
            }
	    inMemory = on;
	    // Clearing the tables makes the next in-memory lookup load the bundle again.
	    synchronized (lock) {
		plainStrings = null;
		singleSuffixes = null;
                singlePrefixes = null;
                argPrefixes = null;
                argIndexes = null;
            }
	}
    }

    private static String[] getPlainStrings() {
	String[] ps = plainStrings;
	if (ps != null) {
	    return ps;
	}
	synchronized (lock) {
	    if (plainStrings == null) {
		loadBundle();
	    }
	    ps = plainStrings;
	}
	return ps;
    }

    private static String[] getSinglePrefixes() {
	String[] sp = singlePrefixes;
	if (sp != null) {
	    return sp;
	}
	synchronized (lock) {
	    if (singlePrefixes == null) {
		loadBundle();
	    }
	    sp = singlePrefixes;
	}
	return sp;
    }

    private static String[] getSingleSuffixes() {
	String[] ss = singleSuffixes;
	if (ss != null) {
	    return ss;
	}
	synchronized (lock) {
	    if (singleSuffixes == null) {
		loadBundle();
	    }
	    ss = singleSuffixes;
	}
	return ss;
    }

    private static short[][] getArgIndexes() {
	short[][] strs = argIndexes;
	if (strs != null) {
	    return strs;
	}
	synchronized (lock) {
	    if (argIndexes == null) {
		loadBundle();
	    }
	    strs = argIndexes;
	}
	return strs;
    }

    private static String[][] getArgPrefixes() {
	String[][] ss = argPrefixes;
	if (ss != null) {
	    return ss;
	}
	synchronized (lock) {
	    if (argPrefixes == null) {
		loadBundle();
	    }
	    ss = argPrefixes;
	}
	return ss;
    }
}

/*
 * Splits the microedition.platform system property, of the form vendor prefix, model, slash,
 * version, into a model, a version string and numeric major and minor parts. The device type comes
 * from the host's application property. Any parse failure stops the parse, and each field that was
 * not yet set gets a placeholder; the numeric parts stay 0 if they were not parsed.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Parses out information from the microedition.platform string.
 */
public final class PlatformInfo
{
    public String deviceModel;
    public String deviceType;
    public String platform;
    public String platformVersion;
    public int majorVersion;

    public int minorVersion;

    public PlatformInfo()
    {
        this(null);
    }

    /**
     * @param host will be used to retrieve the "X-Device-Type".
     * Specify null to use the default of ITU.
     */
    public PlatformInfo(final MIDlet host)
    {
        final String podPlatform = System.getProperty("microedition.platform");

        Log.debug(new StringBuffer().append("Parsing platform ").append(podPlatform).toString());

        try
        {
            // A null property throws NullPointerException here, which the catch turns into the
            // all-placeholder result.
            if (podPlatform.startsWith("Nokia") == false)
            {
                throw new RuntimeException();
            }

            this.platform = "Nokia";

            final int clip = podPlatform.indexOf('/');
            // The prefix is five characters long, so the slash must come at index 6 or later,
            // which leaves at least one character of model. For example, "Nokia123/05.12" has the
            // slash at 8, giving model "123" and version "05.12".
            if (clip < 6) // minimum sane length
            {
                throw new RuntimeException();
            }

            this.deviceModel = podPlatform.substring("Nokia".length(), clip);

            if (host != null)
            {
                this.deviceType = host.getAppProperty("X-Device-Type");
            }

            if (StringUtil3.isWhitespaceOnly(this.deviceType))
            {
                this.deviceType = "ITU";
            }

            this.platformVersion = podPlatform.substring(clip + 1);

            final int nextDot = this.platformVersion.indexOf('.');
            if (nextDot <= 0)
            {
                throw new RuntimeException();
            }

            // In the "05.12" example the dot is at 2, so major is parsed from "05" as 5 and minor
            // from "12" as 12. For "05.12.3" the minor part is "12.3", which parses as 12.
            this.majorVersion = parseVersionPart(this.platformVersion.substring(0, nextDot));
            this.minorVersion = parseVersionPart(this.platformVersion.substring(nextDot + 1));
        }
        catch (Exception unsupported)
        {
            // Fields set before the failure are kept; only fields still null are filled.
            if (this.platform == null)
            {
                this.platform = "Unknown";
            }
            if (this.deviceModel == null)
            {
                this.deviceModel = "000";
            }
            if (this.platformVersion == null)
            {
                this.platformVersion = "0.00";
            }
            if (this.deviceType == null)
            {
                this.deviceType = "TT";
            }
        }
    }

    public static boolean isMultiSim()
    {
        // Returns true when either SIM slot reports an IMSI property.
        if (System.getProperty("com.nokia.multisim.imsi.sim1") != null
            || System.getProperty("com.nokia.multisim.imsi.sim2") != null)
            return true;

        return false;
    }

    private int parseVersionPart(final String part)
    {
        try
        {
            int start = 0;
            // Leading non-digits are skipped, then the run of digits that follows is taken. For
            // example, "v05a" gives 5.
            while (start < part.length() && isDigit(part.charAt(start)) == false)
            {
                ++start;
            }

            int end = start + 1;
            while (end < part.length() && isDigit(part.charAt(end)))
            {
                ++end;
            }

            // With no digit present, the substring goes past the end and throws, so the result
            // falls through to 0, as it does for an empty part.
            return Integer.parseInt(part.substring(start, end));

        }
        catch (Exception errors)
        {}

        // on any errors return zero.
        return 0;
    }

    private static boolean isDigit(char c)
    {
        return '0' <= c && c <= '9';
    }
}

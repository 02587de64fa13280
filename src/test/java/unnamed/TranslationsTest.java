package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TranslationsTest
{
    @Test
    public void bundleGivesEachIdWithItsArgumentsInPlace()
    {
        // The locale is set before the bundle is loaded. Each test sets its own mode, so the order
        // of the tests does not matter.
        System.setProperty("microedition.locale", "en-GB");
        Translations.setInMemory(true);

        // In the bundle these tests load, each string is its id, followed by its arguments.
        assertEquals("775", Translations.getString(775));
        assertEquals("68 query", Translations.getFormatted(68, "query"));
        assertEquals("13 4 Email 9", Translations.getWithArgs(13, new String[] {"4", "Email", "9"}));
    }

    /** Strings read on demand (the app's mode in the background) come from the bundle at once. */
    @Test
    public void onDemandLookupLoadsTheBundle()
    {
        System.setProperty("microedition.locale", "en-GB");
        Translations.setInMemory(false);

        assertEquals("775", Translations.getString(775));
    }
}

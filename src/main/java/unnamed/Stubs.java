/*
 * Provides enable and disable hooks whose bodies are empty.
 */
package unnamed;

import java.util.Vector;

/**
 * Hooks that do nothing.
 */
public final class Stubs
{
    static
    {
        new Vector();
    }

    public static void enable()
    {
    }

    public static void disable()
    {
    }

}

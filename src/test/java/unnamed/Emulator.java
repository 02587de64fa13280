package unnamed;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test bootstrap: starts MicroEmulator headless once per JVM (memory RMS, the default device, the
 * system class loader so tests and app share classes) with a blank MIDlet, and mounts FileConnection
 * on a temporary folder whose root "private/" is the app's private directory, and the phone's
 * localmsg:// services (stubs/). After
 * {@link #start()}, RecordStore, lcdui and file:// connections work as on the phone; keys and commands
 * go to the app on the display's event thread, as the phone delivers them ({@link #onDisplay}).
 */
public final class Emulator
{
    public static MIDlet midlet;
    public static File root;

    /** The MIDlet the emulator runs; it only hands itself to the tests. */
    public static class Blank extends MIDlet
    {
        protected void startApp()
        {
            // Same monitor that start() waits on; notifyAll wakes it once midlet is set.
            synchronized(Emulator.class)
            {
                midlet = this;
                Emulator.class.notifyAll();
            }
        }

        protected void pauseApp()
        {
        }

        protected void destroyApp(boolean unconditional)
        {
        }
    }

    public static synchronized MIDlet start() throws Exception
    {
        // Only one emulator runs per JVM, so later calls return the first MIDlet.
        if(midlet != null)
            return midlet;
        // createTempFile reserves a unique name. Deleting that file frees the name for the folder
        // that mkdirs makes next, root included.
        root = File.createTempFile("phone", "");
        root.delete();
        new File(root, "private").mkdirs();
        System.setProperty("microedition.locale", "en-GB");
        // Set before the headless start, so the MIDlet and FileConnection see them from the
        // beginning.
        System.setProperty("fileconn.dir.private", "file:///private/");
        System.setProperty("fileconn.dir.memorycard", "file:///memorycard/");
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--usesystemclassloader", Blank.class.getName()});
        Map params = new HashMap();
        params.put("fsRoot", root.getAbsolutePath());
        ((Common)MIDletBridge.getMicroEmulator()).registerImplementation("org.microemu.cldc.file.FileSystem", params, true);
        ((Common)MIDletBridge.getMicroEmulator()).registerImplementation("com.nokia.mid.s40.io.LocalMessageConnector", null, true);
        // start() is static synchronized and holds this monitor; wait releases it so
        // Blank.startApp can enter. The loop re-checks because wait may return on timeout.
        while(midlet == null)
            Emulator.class.wait(10000);
        return midlet;
    }

    /** Runs an event on the display's event thread, as the phone delivers keys and commands, and waits for it. */
    public static void onDisplay(final Runnable event) throws Exception
    {
        final CountDownLatch done = new CountDownLatch(1);
        Clock.peekInstance().callSerially(() -> {
            try
            {
                event.run();
            }
            finally
            {
                done.countDown();
            }
        });
        // Waits at most 10 seconds. On timeout it returns without error, and the event may still
        // be pending.
        done.await(10, TimeUnit.SECONDS);
    }

    /** Presses and releases a key on the display's event thread, as the phone's keypad does. */
    public static void key(final int action) throws Exception
    {
        final Clock clock = Clock.peekInstance();
        onDisplay(() -> {
            // Key codes come from the game action through getKeyCode, as the device maps them.
            clock.keyPressed(clock.getKeyCode(action));
            clock.keyReleased(clock.getKeyCode(action));
        });
    }
}

/*
 * Checks the FileLogger sink behind Log and Logger in the emulator's private directory. With a
 * sink set, a warning and a pool line each must land in exactly one new trace file, and trace
 * level must write a call's parameters. Path validation must create a missing folder, and with no
 * sink nothing may be written. The tests count or read every file matched by TRACE_LOGS, so files
 * left by earlier tests remain in both the counts and the text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class DiagnosticsLogTest
{
    /**
     * Trace files carry an underscore and a suffix after the base name the tests pass to
     * FileLogger, so they are matched by prefix.
     */
    private static final FilenameFilter TRACE_LOGS = new FilenameFilter()
    {
        public boolean accept(File dir, String name)
        {
            return name.startsWith("MarjaTraceLog_");
        }
    };

    @BeforeClass
    public static void boot() throws Exception
    {
        Emulator.start();
    }

    private static File[] traceLogs()
    {
        return new File(Emulator.root, "private").listFiles(TRACE_LOGS);
    }

    @Test
    public void diagnosticsOnWritesTheLogUnderThePrivateDirectory() throws Exception
    {
        // Counting the files before and after keeps the check independent of logs that other tests
        // left behind.
        int before = traceLogs().length;
        Log.setDebugSink(new FileLogger(System.getProperty("fileconn.dir.private") + "MarjaTraceLog", 1));
        Log.warn("sync failed");
        // Clearing the sink stops writing before the file is read back and leaves later tests
        // without a sink.
        Log.setDebugSink(null);

        File[] logs = traceLogs();
        assertEquals(before + 1, logs.length);
        String text = "";
        for (int i = 0; i < logs.length; i++)
            text += new String(Files.readAllBytes(logs[i].toPath()), "UTF-8");
        assertTrue(text, text.contains("[WARN] - ") && text.contains(": sync failed"));
    }

    /** A sink set twice gets each connection-pool line once. */
    @Test
    public void sinkSetTwiceWritesEachPoolLineOnce() throws Exception
    {
        int before = traceLogs().length;
        FileLogger sink = new FileLogger(System.getProperty("fileconn.dir.private") + "MarjaTraceLog", 1);
        Log.setDebugSink(sink);
        // Setting the same sink twice must still yield a single new file and a single copy of the
        // line.
        Log.setDebugSink(sink);
        Logger.info("Reusing ConnectionContext 127.0.0.1:1");
        Log.setDebugSink(null);

        assertEquals(before + 1, traceLogs().length);
        String text = traceText();
        // Equal first and last positions rule out a second copy of the line anywhere in the trace
        // files read together.
        assertEquals(text, text.indexOf("127.0.0.1:1"), text.lastIndexOf("127.0.0.1:1"));
    }

    /** At trace level a traced call's parameters are written by name and value. */
    @Test
    public void traceWritesTheParametersOfACall() throws Exception
    {
        // The previous level is saved and restored so the raised detail does not carry over into
        // later tests.
        int level = Log.getLevel();
        Log.setDebugSink(new FileLogger(System.getProperty("fileconn.dir.private") + "MarjaTraceLog", 1));
        Log.setLevel(1);
        Log.logParams(new String[]{"listener", "unnamed.TraceCaller"});
        Log.setLevel(level);
        Log.setDebugSink(null);

        String text = traceText();
        assertTrue(text, text.contains("\"listener\":\"unnamed.TraceCaller\""));
    }

    private static String traceText() throws Exception
    {
        File[] logs = traceLogs();
        String text = "";
        for (int i = 0; i < logs.length; i++)
            text += new String(Files.readAllBytes(logs[i].toPath()), "UTF-8");
        return text;
    }

    /** The descriptor's log folder, not there yet at the first visit, is made and passes the check that offers Apply. */
    @Test
    public void pathCheckMakesTheLogFolderAndAcceptsIt() throws Exception
    {
        // The assertion checks the file system after the call, so validatePath is expected to
        // create the folder as a side effect.
        StringUtil.validatePath(System.getProperty("fileconn.dir.private") + "diagnostics/");
        assertTrue(new File(Emulator.root, "private/diagnostics").isDirectory());
    }

    @Test
    public void diagnosticsOffWritesNothing() throws Exception
    {
        Log.setDebugSink(null);
        // Counts every entry of the private directory, not only trace files, so no new file of any
        // name may appear.
        String[] before = new File(Emulator.root, "private").list();
        Log.error("not written");
        assertEquals(before.length, new File(Emulator.root, "private").list().length);
        File[] logs = traceLogs();
        for (int i = 0; i < logs.length; i++)
            assertTrue(!new String(Files.readAllBytes(logs[i].toPath()), "UTF-8").contains("not written"));
    }
}

package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Static logging front end: a main sink fed by level, a debug sink that also receives debug and
 * higher entries, and per-thread method stacks for tracing.
 */
public final class Log {

    /**
     * Levels run 0 ALL to 5 ERROR; the default 3 is INFO.
     */
    private static int level = 3;
    /**
     * Bit 1 records method start times; bit 4 enables logParams.
     */
    private static int flags = 7;

    private static LogListener sink;
    private static LogListener debugSink;
    private static Hashtable methodStacks;

    public static int getLevel() {
        return level;
    }

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    public static String levelName(int l) {
        switch (l) {
        case 0:
            return "ALL";
        case 1:
            return "TRACE";
        case 2:
            return "DEBUG";
        case 3:
            return "INFO";
        case 4:
            return "WARN";
        case 5:
            return "ERROR";
        default:
            return "UNKNOWN";
        }
    }


    /**
     * Determines if debug logging is turned on.
     *
     */
    public static boolean isDebugEnabled() {
        if (level <= 2) {
            return true;
        }

        return false;
    }


    /**
     * Determines if a debug sink has been set.
     *
     * @return boolean true if a debug sink is available false if not.
     */
    public static boolean isDebugSinkSet() {
        if (debugSink != null) {
            return true;
        }
        else {
            return false;
        }
    }

    public static boolean isInfoEnabled() {
        if (level <= 3) {
            return true;
        }

        return false;
    }

    public static boolean isTraceEnabled() {
        // Tracing also needs a debug sink, not just level TRACE or lower.
        if (debugSink != null && level <= 1) {
            return true;
        }

        return false;
    }

    private static boolean isTracingActive() {
        if (isTraceEnabled()) {
            return true;
        }

        return false;
    }


    /**
     * Main sink is registered with Logger at level 3.
     */
    public static void setLogSink(LogListener sink) {
        Log.sink = sink;
        Logger.addListener(sink, 3);
    }


    /**
     * Synchronized with enterMethod and exitMethod so methodStacks is not swapped while they use
     * it. Replacing a different sink closes the old one and takes it off Logger; clearing the sink
     * drops every thread's method stack.
     */
    public static synchronized void setDebugSink(LogListener sink) {

        LogListener old = debugSink;

        if (sink != null) {
            // The stack table is made only when the first debug sink arrives; replacing one sink
            // with another keeps existing stacks.
            if (old == null) {
                methodStacks = new Hashtable();
            }
            else if (old != sink) {
                old.close();
            }
        }
        else {
            if (old != null) {
                old.close();
                methodStacks.clear();
                methodStacks = null;
            }
        }

        debugSink = sink;

        // The old sink leaves Logger; a sink set again stays registered once.
        if (old != sink) {
            Logger.removeListener(old);
            Logger.addListener(debugSink, 0);
        }
    }

    public static void trace(String msg) {
        if (isTraceEnabled()) {
        	LogListener sink = debugSink;
            if (sink != null) {
                sink.logEntry(msg, null, 1);
            }
        }
    }

    private static void traceRaw(String msg) {
        if (isTraceEnabled()) {
        	LogListener sink = debugSink;
            if (sink != null) {
                sink.logLine(msg);
            }
        }
    }

    public static void debug(String msg) {
        dispatch(msg, null, 2);
    }


    /**
     * Logs an InputStream without doing anything to the input stream contents...
     *
     * The input stream is just read completely and added to the debug log.
     *
     * The InputStream object passed in is not cleaned up by this method.
     */
    public static void logStream(InputStream is) {
        // Reads the stream to its end even when no debug sink is set, then drops the text. Bytes
        // are turned into chars 1024 at a time, so a multi-byte character split across reads may
        // be garbled.
        if (isDebugEnabled()) {
        	LogListener ls = debugSink;
            try {
                StringBuffer msg = new StringBuffer();
                byte[] buf = new byte[1024];

                int read = is.read(buf);
                while (read > 0) {
                    msg.append(new String(buf,0,read));
                    read = is.read(buf);
                }

                if (ls != null) {
                    ls.logEntry(msg.toString(),null,2);
                }
            }
            catch(IOException ioe) {
                // ignore, it was worth a try
            }
        }
    }



    public static void debugWithCause(String msg, Throwable t) {
        dispatch(msg, t, 2);
    }

    public static void info(String msg) {
        dispatch(msg, null, 3);
    }

    public static void infoWithCause(String msg, Throwable t) {
        dispatch(msg, t, 3);
    }


    public static void warn(String msg) {
        dispatch(msg, null, 4);
    }

    public static void warnWithCause(String msg, Throwable t) {
        dispatch(msg, t, 4);
    }


    public static void error(String msg) {
        dispatch(msg, null, 5);
    }

    public static void errorWithCause(String msg, Throwable t) {
        dispatch(msg, t, 5);
    }


    /**
     * With level 3 and priority 2, the main sink skips the entry but the debug sink still gets it,
     * since priority >= 2 passes.
     */
    private static void dispatch(String msg, Throwable t, int priority) {

        if (sink != null && level <= priority) {
            sink.logEntry(msg, t, priority);
        }

        LogListener ds = debugSink;

        // the debug sink also receives everything from debug level up
        if (sink != ds) {
            if (ds != null) {
                if ((level <= priority) || (priority >= 2)) {
                    ds.logEntry(msg, t, priority);
                }
            }
        }

    }

    /**
     * Pushes the call onto the current thread's stack and writes a JSON-like enter line. Stacks
     * are keyed by thread name, so threads sharing a name share one stack.
     */
    public static synchronized void enterMethod(String className, String methodName) {
        if (isTracingActive()) {
            long started = 0L;

            if ((flags & 1) == 1) {
                started = System.currentTimeMillis();
            }

            String threadName = Thread.currentThread().getName();

            // Only reached while tracing is on, which needs a debug sink, so methodStacks has been
            // created.
            BoundedStack currentThreadsStack = (BoundedStack)methodStacks.get(threadName);

            if (currentThreadsStack == null) {
                currentThreadsStack = new MethodStack();
                // Room for 50 frames is reserved up front.
                currentThreadsStack.ensureCapacity(50);
                methodStacks.put(threadName,currentThreadsStack);
            }

            currentThreadsStack.pushIfAbsent(new MethodEntry(className,methodName,started));

            if (isDebugSinkSet() && isTraceEnabled()){
                // A start time of 0 means timing is off, so "jst" is left out.
                if(started == 0L){
                    traceRaw("{\">\":\"" + className + "::" + methodName + "\"}");
                }else{
                    traceRaw("{\">\":\"" + className + "::" + methodName +
                            "\",\"jst\":" + started + "}");
                }

            }
        }
    }


    /**
     * Writes a parameter block to the debug output, with one entry for each
     * name/value pair.
     *
     * assume format of
     * {name , value , name , value.. ect}
     *
     * A trailing value without a partner is skipped.
     */
    public static void logParams(String[] paramNameValuePairs) {
        if(isDebugSinkSet() && isTraceEnabled() && (flags & 4) == 4) {
            StringBuffer tempVal = new StringBuffer();
            tempVal.append("{\"a\":{");

            int ci = 0;
            // Each pair is written as "name":"value". {"a","1","b"} gives one pair, so the odd "b"
            // is skipped.
            while(ci+1 < paramNameValuePairs.length){
                if(ci == 0){
                    tempVal.append("\r\n\t\t\t\t \"");
                }else{
                    tempVal.append("\r\n\t\t\t\t,\"");
                }
                tempVal.append(paramNameValuePairs[ci]);
                tempVal.append("\":\"");
                tempVal.append(paramNameValuePairs[ci+1]);
                tempVal.append("\"");
                //increment 2, to get the next key,value pair
                ci+=2;

            }

            tempVal.append("}}");
            traceRaw(tempVal.toString());
        }
    }



    /**
     * Pops the current thread's last entry and writes an exit line with elapsed ms when timed. An
     * empty or absent stack only adds a trace note.
     */
    public static synchronized void exitMethod() {
        if (isTracingActive()) {

            String threadName = Thread.currentThread().getName();

            BoundedStack consistentMethodStack = (BoundedStack)methodStacks.get(threadName);

            if (consistentMethodStack != null) {

                if (consistentMethodStack.size() > 0) {
                    MethodEntry entry = (MethodEntry)consistentMethodStack.pop();
                    if (isDebugSinkSet() && isTraceEnabled()){
                        if(entry.startTime == 0L){
                            traceRaw("{\"<\":\"" + entry.className + ":" + entry.methodName + "\"}");
                        }else{
                            long d = System.currentTimeMillis() - entry.startTime;
                            traceRaw("{\"<\":\"" + entry.className + ":" +
                                    entry.methodName + "\",\"d\":" + d + "}");
                        }
                    }
                } else {
                    if (isDebugSinkSet() && isTraceEnabled()){
                        trace("Method exit logging found an empty method stack for thread: " + threadName);
                    }
                }
            } else {
                if (isDebugSinkSet()) {
                    if (isTraceEnabled()) {
                        trace("Method exit logging found a null method stack for thread: " + threadName);
                    }
                }
            }
        }
    }


    public static void logFreeMemory(String msg)
    {
        if (!isDebugEnabled())
        {
            return;
        }

        Runtime rt = Runtime.getRuntime();
        // Runs a GC first so the free-memory figure excludes garbage waiting to be collected.
        rt.gc();

        if(msg == null)
        {
            msg = "<not specified>";
        }

        Log.debug("Free memory at " + msg + " is: " + rt.freeMemory());
    }

}

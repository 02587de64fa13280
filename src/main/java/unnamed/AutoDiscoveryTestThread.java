/*
 * Runs queued AutoDiscoverRequest probes one after another from a Vector shared with other code,
 * claiming each PENDING entry under the Vector's monitor. The listener hears testStateChanged
 * before and after each probe, and testsCompleted once the loop ends. The loop ends when no
 * PENDING probe is left or stopped is set, either by stopTests or by the first probe returning a
 * non-whitespace result.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A thread that actually executes the autodiscover tests.
 */
public final class AutoDiscoveryTestThread extends Thread {
    private boolean stopped = false;
    private Vector tests;
    private AutoDiscoveryListener listener;

    /**
     * Sets the flag under this object's monitor and wakes one thread waiting on it; run checks the
     * flag only before claiming the next probe, so a probe already in progress still runs to its
     * end.
     */
    public void stopTests() {
        synchronized (this) {
            stopped = true;
            notify();
        }
    }

    public synchronized boolean isStopped() {
        return stopped;
    }

    public AutoDiscoveryTestThread(Vector tests, AutoDiscoveryListener listener) {
        this.tests = tests;
        this.listener = listener;
    }

    public void run() {
        // Starts at -1 so the first claimed probe is logged as test 0; it is also advanced when
        // the claim finds nothing.
        int testNum = -1;
        while (true) {
            if (!stopped) {
                AutoDiscoverRequest test = takeNextPendingTest();
                testNum++;

                Log.trace("Test: " + testNum);

                if (test != null) {
                    new MethodTrace();
                    try {
                        // Notify test in progress
                        try {
                            listener.testStateChanged();
                        } catch (Exception e) {
                            Log.error("Exception in AutoDiscoveryTestThread notifying listener test in progress. " + e.toString());
                        }
                        try {
                            String testResult;

                            testResult = test.requestWbxml();

                            // Under the shared Vector's lock, a result arriving after stopTests,
                            // or for a probe whose status was changed from STARTED elsewhere, is
                            // dropped, and continue skips the completion notice.
                            synchronized (tests) {
                                if (stopped) {
                                    continue;
                                }
                                if (test.status != AutoDiscoverRequest.STARTED) {
                                    continue;
                                }
                                test.result = testResult;
                                test.status = AutoDiscoverRequest.COMPLETED;
                                // The next iteration sees stopped and leaves the loop.
                                if (!StringUtil3.isWhitespaceOnly(testResult)) {
                                    // a usable result was found, so the
                                    // remaining tests are stopped
                                    stopTests();
                                }
                            }
                        } catch (IOException e) {
                            // A network failure still completes the probe, with a null result.
                            Log.error("Unexpected exception " + e.toString());
                            test.result = null;
                            test.status = AutoDiscoverRequest.COMPLETED;
                        }
                        // Notify test completed
                        try {
                            listener.testStateChanged();
                        } catch (Exception e) {
                            Log.error("Exception in AutoDiscoveryTestThread notifying listener test completed. " + e.toString());
                        }
                    } catch (Exception e) {
                        Log.error("Unexpected exception " + e.toString());
                    }
                    continue;
                }
            }
            break;
        }
        Log.trace("tests completed");
        listener.testsCompleted();
    }

    /**
     * Take a pending test request out of the set of tests, setting its status
     * to indicate the test is being processed.
     * 
     * @return One pending AutoDiscoverRequest object or null if there is none.
     */
    private AutoDiscoverRequest takeNextPendingTest() {
        synchronized (tests) {
            AutoDiscoverRequest test;
            for (Enumeration e = tests.elements(); e.hasMoreElements();) {
                test = (AutoDiscoverRequest) e.nextElement();
                // Scans in Vector order, so earlier entries are claimed first; marking STARTED
                // inside the same lock keeps two callers from claiming one probe.
                if (test.status == AutoDiscoverRequest.PENDING) {
                    test.status = AutoDiscoverRequest.STARTED;
                    return test;
                }
            }
            return null;
        }
    }
}

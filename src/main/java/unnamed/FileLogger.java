/*
 * Writes log text to a series of files named from the base path plus the current milliseconds and
 * ".txt". It starts a new file once the counted characters reach 500 KB. openLogFile is called
 * from the constructor and on each rotation. At most once an hour it deletes files in the log
 * directory that start with the base name and were modified over a day ago, then closes the
 * current stream and opens a new file. logEntry and logLine lock the current stream so a write and
 * its rotation check happen together. Once close has run, no further rotation happens.
 */
package unnamed;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileLogger implements LogListener {

	private FileConnection fileConnection;
	private PrintStream printStream;
	private String path;
	/**
	 * Defaults to 0, so every level is written until setLevel is called.
	 */
	private int level;
	private String fileName;
	private int maxBytes;
	/**
	 * Counts characters written to the current file, and is reset to zero on each new file.
	 */
	private int bytesWritten;
	private boolean closed;
	/**
	 * Starts at 0, so the first openLogFile always cleans up.
	 */
	private long nextCleanup;

	public FileLogger(String pathToLog, int maxLogAgeDays) {
		fileConnection = null;
		printStream = null;
		closed = false;
		nextCleanup = 0L;

		path = pathToLog;
		maxBytes = 500 * 1024;
        bytesWritten = 0;

        // open our initial log file. this will also take care
        // of removing old log files and rotating existing ones out
        // so that we always have a fresh start.
        openLogFile();
	}

	private void openLogFile() {
		try {
			long millisToExpiration;
			long currentMSecs = System.currentTimeMillis();
	        if (currentMSecs >= nextCleanup) {
                // The cutoff is one day before now. With now at 100,000,000 ms, files modified
                // before 13,600,000 ms are deleted.
                millisToExpiration = currentMSecs - (1000L * 60L * 60L * 24L);
                FileConnection fc = null;
                try {
                    String ep = "file:";
                    if (path == null) {
                        throw new IllegalArgumentException("url may not be null");
                    }

                    int _startAt = 0;
                    if (path.startsWith(ep)) {
                        _startAt = ep.length();
                    }
                    String directory = ep + (path.lastIndexOf('/') == -1 ? path.substring(_startAt) : path.substring(_startAt, path.lastIndexOf('/')));

                    if (!directory.endsWith("/")) {
                        directory += "/";
                    }

                    // The base name after the last slash, for example "app". If the path ends in a
                    // slash, the full path is used unchanged.
                    String audit = path;
                    if (audit.lastIndexOf('/') >= 0 && audit.lastIndexOf('/') + 1 < audit.length()) {
                        audit = audit.substring(audit.lastIndexOf('/') + 1);
                    }

                    fc = (FileConnection)Connector.open(directory, Connector.READ_WRITE);

                    for (Enumeration e = fc.list(); e.hasMoreElements();) {
                        String current = (String)e.nextElement();

                        // Both older log files and the one now open match this prefix. Only
                        // non-directories older than the cutoff are deleted.
                        if (current.startsWith(audit)) {
                            FileConnection fc2 = null;
                            try {
                                fc2 = (FileConnection)Connector.open((directory + current), Connector.READ_WRITE);

                                if (!fc2.isDirectory() && fc2.lastModified() < millisToExpiration) {
                                    fc2.delete();
                                }
                            }
                            catch (IOException ioe) {
                            }
                            finally {
                                if (fc2 != null) {
                                    try {
                                        fc2.close();
                                    }
                                    catch (IOException ioe2) {
                                    }
                                }
                            }
                        }
                    }

                }
                catch (Exception uioe) {
                	Log.errorWithCause("Failed to delete old log files", uioe);
                }
                finally {
                    if (fc != null) {
                        try {
                            fc.close();
                        }
                        catch (IOException ioe) {
                        }
                    }
                }


                // Set even when the cleanup failed, so the next try waits an hour.
                nextCleanup = currentMSecs + (1000L * 60L * 60L * 1L);
	        }


	        /*
	         * rotate our current log file out (if there is one)
	         */

	        if (printStream != null) {
	        	try {
	        		printStream.close();
	        	}
	        	catch (Exception e) {
	        		// just consume this exception, there's nothing we can
	        		// do about it.
	        	}

	        	printStream = null;
	        }

	        if (fileConnection != null) {
	        	try {
	        		fileConnection.close();
	        	}
	        	catch (Exception e) {
	        		// just consume this exception, there's nothing we can
	        		// do about it.
	        	}

	        	fileConnection = null;
	        }

	        fileName = path + "_" + System.currentTimeMillis() + ".txt";
	        fileConnection = (FileConnection)Connector.open(fileName, Connector.READ_WRITE);

	        if (!fileConnection.exists()) {
	            fileConnection.create();
	        }


	        printStream = new PrintStream(fileConnection.openOutputStream());

	        bytesWritten = 0;
		}
		catch (Exception e) {
			Log.errorWithCause("Failed to open debug file connection to " + fileName, e);
	        close();
		}
	}


    @Override
    public void logEntry(String msg, Throwable throwable, int msgLevel) {
        if (msgLevel < level) {
            return;
        }

        if (msg == null) {
            return;
        }

        // The field is read once, so the null check, the writes and the lock all use the same
        // stream even if rotation or close swap it.
        PrintStream stream = printStream;
        if (stream == null) {
            return;
        }

        StringBuffer entry = new StringBuffer();
        entry.append("[");
        entry.append(Log.levelName(msgLevel));
        entry.append("] - ");
        entry.append(new Date().toString());
        entry.append(": ");
        entry.append(msg);

        if (throwable != null) {
            entry.append(". Exception details: ");
            entry.append(throwable.toString());
        }

    	synchronized(stream) {
            try {
                stream.println(entry.toString());
                bytesWritten += entry.length();
                // One extra count for the line separator that println adds.
                bytesWritten++;
                stream.flush();
            }
            catch (Exception e) { }

            /*
             * rotate the log file if necessary
             */

            if (bytesWritten >= maxBytes && !closed) {
            	// this will close and rotate the current
            	// log file and open a new one.
            	openLogFile();
            }
    	}
    }

    @Override
    public void logLine(String line) {
        if (line == null) {
            return;
        }

        PrintStream stream = printStream;
        if (stream == null) {
            return;
        }

    	synchronized(stream) {
            try {
                stream.println(line);
                // Only the line's characters are counted here.
                bytesWritten += line.length();
                stream.flush();
            }
            catch (Exception e) { }

            /*
             * rotate the log file if necessary
             */
            if (bytesWritten >= maxBytes && !closed) {
            	// this will close and rotate the current
            	// log file and open a new one.
            	openLogFile();
            }
    	}
    }

	public void close() {
		// Set first, so a writer that checks afterwards no longer rotates.
		closed = true;

		if (printStream != null) {
			try {
				synchronized(printStream) {
					printStream.close();
				}
			} catch (Exception e) { }

			printStream = null;
		}

		if (fileConnection != null) {
			try {
				fileConnection.close();
			} catch (Exception e) { }

			fileConnection = null;
		}
	}

	public void setLevel(int currentLevel) {
		level = currentLevel;
	}
}

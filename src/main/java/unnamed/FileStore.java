/*
 * Keeps data blobs as files in a subfolder of the private file-connection directory, with a B-tree
 * store mapping each string id to the name of the file that holds its data. Writes go through
 * store, which either overwrites the already mapped file through replace, or derives a name from a
 * digest of the id, lets createUniqueFile pick a free variant, copies the stream into it and then
 * records the mapping. Data comes back as raw bytes through load or as a decoded object through
 * read, and remove deletes both the file and the mapping. open creates the folder and opens the
 * B-tree, while beginUpdate and endUpdate only delegate to it. IOExceptions are mostly rewrapped
 * as StoreException, and several methods rethrow failures undeclared through sneakyThrow.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

public final class FileStore {

    /**
     * Maps each id to the bytes of its file name; store writes names without the ".dat" suffix,
     * which filePath adds back.
     */
    public BTreeObjectStore store;

    /**
     * Subfolder of the private directory, also used as the prefix of every generated file name.
     */
    public String folder;

    public FileStore(String path, String folder) {
        this.folder = folder;
        this.store = new BTreeObjectStore(path);
    }

    public FileStore(String path, String folder, int nodeSize, int pageSize) {
        this.folder = folder;
        this.store = new BTreeObjectStore(path, 512, 512);
    }

    public final void beginUpdate() throws StoreException {
        this.store.beginUpdate();
    }

    public final void endUpdate() throws StoreException {
        this.store.endUpdate();
    }

    /** Stores the object serialized, and encrypted when asked, under the id. */
    public final void writeMessage(String id, Object message, boolean encrypt) throws IOException, SerializationException, CryptoException {
        // The serialized bytes pass through Serializer.encrypt with the flag before reaching
        // store, so an id that is already mapped has its file overwritten instead of getting a
        // second file.
        store(new ByteArrayInputStream(Serializer.encrypt(Serializer.serialize(message), encrypt)), id);
    }

    public final void open() throws StoreException {
        // Create a folder for our records
        try {
            // Same prefix that filePath builds, so the files created later land inside this
            // directory.
            DateUtils.createDirectory(System.getProperty("fileconn.dir.private") + folder + "/");
        } catch (IOException e) {
            throw new StoreException("Failed to create folder for BTree records");
        }

        this.store.open(true);
    }

    public final boolean contains(String id) throws StoreException {
        return this.store.hasRecord(id);
    }

    /**
     * Declares no checked exceptions; every failure leaves through sneakyThrow, so callers can
     * receive StoreException or IOException unchecked.
     */
    public final void store(InputStream insert, String id) {
        try {
            try {
                // An id that is already mapped keeps its file and mapping; replace only rewrites
                // the contents.
                if (contains(id)) {
                    replace(id, insert);
                    return;
                }

                // New file
                String fileName = fileName(id);
                FileConnection fc = null;
                OutputStream output = null;

                try {
                    // Check that file does not exist, in such case choose new name
                    StringBuffer nameBuffer = new StringBuffer(fileName);
                    // nameBuffer acts as an out-parameter: the method returns the open connection
                    // and writes the name it settled on back into the buffer, which is read on the
                    // next line.
                    fc = createUniqueFile(id, nameBuffer);
                    fileName = nameBuffer.toString();

                    try {
                        fc.create();
                    } catch (IOException e) {
                        Log.errorWithCause("Failed to create file " + filePath(fileName), e);
                        throw e;
                    }

                    try {
                        output = fc.openOutputStream();
                    } catch (IOException e) {
                        Log.errorWithCause("Failed to open output stream for file " + filePath(fileName), e);
                        throw e;
                    }

                    try {
                        byte[] batch = new byte[1024];
                        int len;
                        // Copies in 1024-byte chunks until read returns -1 at the end; a 2500-byte
                        // stream takes writes of 1024, 1024 and 452 bytes.
                        while ((len = insert.read(batch)) > 0) {
                            output.write(batch, 0, len);
                        }
                    } catch (IOException e) {
                        Log.errorWithCause("Failed to write data to file " + filePath(fileName), e);
                        throw e;
                    }
                } finally {
                    // The output stream closes before the connection; a failure closing the
                    // connection is only logged, while one closing the stream propagates.
                    if (output != null) {
                        output.close();
                    }
                    if (fc != null) {
                        try {
                            fc.close();
                        } catch (IOException e) {
                            Log.errorWithCause("Failed to close file ", e);
                        }
                    }
                }

                // Map id to file name in store
                try {
                    // The mapping is added only after the copy finished, so a failed write leaves
                    // the id unmapped.
                    this.store.add(fileName.getBytes(), id);
                } catch (StoreException e) {
                    Log.errorWithCause("Failed to map key + " + id + " to file " + fileName, e);
                    throw e;
                }

            } catch (IOException e) {
                // Only the message of the IOException survives; the outer catch passes any other
                // throwable, StoreException included, through unchanged.
                throw new StoreException(e.getMessage());
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Starts from the name in nameBuffer and, while a file of that name exists, closes the
     * connection and tries a new name. Returns a connection to a name that did not exist when
     * checked.
     */
    public FileConnection createUniqueFile(String id, StringBuffer nameBuffer) {
        try {
            String fileName = nameBuffer.toString();
            FileConnection fc;

            try {
                fc = (FileConnection) DateUtils.open(filePath(fileName));
            } catch (IOException e) {
                Log.errorWithCause("Failed to open file " + filePath(fileName), e);
                throw e;
            }
            while (fc.exists()) {
                try {
                    fc.close();
                } catch (IOException e) {
                    Log.errorWithCause("Failed to close file " + filePath(fileName), e);
                    throw e;
                }
                // The new name is the digest of the id followed by the current millisecond clock
                // value, so a retry within the same millisecond yields the same name and the loop
                // goes round again.
                fileName = fileName(id + System.currentTimeMillis());
                try {
                    fc = (FileConnection) DateUtils.open(filePath(fileName));
                } catch (IOException e) {
                    Log.errorWithCause("Failed to open file " + filePath(fileName), e);
                    throw e;
                }

            }
            // Overwrites the caller's buffer with the chosen name.
            nameBuffer.delete(0, nameBuffer.length());
            nameBuffer.append(fileName);
            return fc;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Deletes the mapped file if it is present, then always asks the store to drop the mapping,
     * even when the id was not mapped.
     */
    public final void remove(String id) {
        try {
            try {
                // Get the file name
                byte[] fileRef = this.store.getRecord(id);
                if (fileRef != null) {
                    String filePath;
                    String fileRefString = new String(fileRef);
                    // A reference that already ends in ".dat" is joined to the folder as it
                    // stands; any other reference goes through filePath, which appends ".dat".
                    // Names written by store take the second branch.
                    if (fileRefString.endsWith(".dat")) {
                        filePath = System.getProperty("fileconn.dir.private") + folder + "/" + fileRefString;
                    } else {
                        filePath = filePath(fileRefString);
                    }

                    // Try to remove file
                    FileConnection fc = null;
                    try {
                        fc = (FileConnection) DateUtils.open(filePath);
                        // A file that is already gone is not an error; the mapping is still
                        // removed below.
                        if (fc.exists()) {
                            fc.delete();
                        }
                    } finally {
                        if (fc != null) {
                            fc.close();
                        }
                    }
                }

                // Remove mapping
                this.store.remove(id);
            } catch (IOException e) {
                throw new StoreException(e.getMessage());
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns true when the mapped file was overwritten, and false when there was no mapping and
     * the data went through store as a new record.
     */
    public final boolean replace(String id, InputStream update) throws StoreException {
        try {
            byte[] old = this.store.getRecord(id);
            if (old != null) {
                // Inject data from update into old file
                copyFileFrom(new String(old), update);
                return true;
            } else {
                // Original does not exist, store incoming data as new record
                store(update, id);
                return false;
            }

        } catch (IOException e) {
            throw new StoreException(e.getMessage());
        }
    }

    /**
     * Writes nothing when the id is unmapped or its file no longer exists; extract is not closed
     * here.
     */
    public final void load(String id, OutputStream extract) throws StoreException {
        try {
            // Get the original data
            byte[] old = this.store.getRecord(id);
            if (old == null) {
                return;
            }

            // Write original data to output
            copyFileTo(new String(old), extract);

        } catch (IOException e) {
            throw new StoreException(e.getMessage());
        }
    }

    /**
     * Returns null both for an unmapped id and for a mapped id whose file is gone; otherwise the
     * file contents are decoded by Serializer.decode.
     */
    public final Object read(String id) {
        try {
            try {
                byte[] fileRef = this.store.getRecord(id);
                if (fileRef == null) {
                    return null;
                }
                Object result = null;

                String fileRefString = new String(fileRef);
                FileConnection fc = null;
                InputStream is = null;
                try {
                    try {
                        fc = (FileConnection) DateUtils.open(filePath(fileRefString));
                    } catch (IOException e) {
                        Log.errorWithCause("Failed to open file " + filePath(fileRefString) + " for reading", e);
                        throw e;
                    }
                    if (fc.exists()) {
                        try {
                            is = fc.openInputStream();
                        } catch (IOException e) {
                            Log.errorWithCause("Failed to open input stream for file " + filePath(fileRefString), e);
                            throw e;
                        }
                        result = Serializer.decode(is);
                    }
                } finally {
                    if (is != null) {
                        is.close();
                    }
                    if (fc != null) {
                        try {
                            fc.close();
                        } catch (IOException e) {
                            Log.errorWithCause("Failed to close file ", e);
                        }
                    }
                }

                return result;
            } catch (IOException e) {
                throw new StoreException(e.getMessage());
            } catch (SerializationException e) {
                throw new StoreException(e.getMessage());
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Streams the whole mapped file into outputStream in 1024-byte chunks; a missing file copies
     * nothing and raises no error.
     */
    private void copyFileTo(String fileRefString, OutputStream outputStream) throws IOException {
        FileConnection fc = null;
        InputStream inputStream = null;

        try {
            try {
                fc = (FileConnection) DateUtils.open(filePath(fileRefString));
            } catch (IOException e) {
                Log.errorWithCause("Failed to open file " + filePath(fileRefString) + " for reading", e);
                throw e;
            }
            if (fc.exists()) {
                try {
                    inputStream = fc.openInputStream();
                } catch (IOException e) {
                    Log.errorWithCause("Failed to open input stream for file " + filePath(fileRefString), e);
                    throw e;
                }
                byte[] batch = new byte[1024];
                int len;
                while ((len = inputStream.read(batch)) > 0) {
                    outputStream.write(batch, 0, len);
                }
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException e) {
                    Log.errorWithCause("Failed to close file ", e);
                }
            }
        }
    }

    private void copyFileFrom(String oldFileName, InputStream inputStream) throws IOException {
        FileConnection fc = null;
        OutputStream outputStream = null;
        try {
            try {
                fc = (FileConnection) DateUtils.open(filePath(oldFileName));
            } catch (IOException e) {
                Log.errorWithCause("Failed to open file " + filePath(oldFileName) + " for writing", e);
                throw e;
            }
            try {
                // Truncating first keeps shorter new data from leaving old bytes at the end:
                // writing 300 bytes over a 1000-byte file leaves exactly 300.
                fc.truncate(0);
                outputStream = fc.openOutputStream();
            } catch (IOException e) {
                Log.errorWithCause("Failed to open output stream for file " + filePath(oldFileName), e);
                throw e;
            }
            try {
                byte[] batch = new byte[1024];
                int len;
                while ((len = inputStream.read(batch)) > 0) {
                    outputStream.write(batch, 0, len);
                }
            } catch (IOException e) {
                Log.errorWithCause("Failed to write data to file " + filePath(oldFileName), e);
                throw e;
            }
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException e) {
                    Log.errorWithCause("Failed to close file ", e);
                }
            }
        }
    }

    /**
     * With folder "inbox" and name "inbox_1a2b3c4d", this yields the private directory property
     * followed by "inbox/inbox_1a2b3c4d.dat".
     */
    public String filePath(String fileName) {
        return System.getProperty("fileconn.dir.private") + folder + "/" + fileName + ".dat";
    }

    public String fileName(String id) {
        // Create a file name from key
        WordDigest digest = new WordDigest();
        byte[] idBytes = id.getBytes();
        digest.update(idBytes, 0, idBytes.length);
        byte[] digestData = new byte[16]; // MD5 Digest is 16 bytes long
        digest.doFinal(digestData, 0);
        // Only the first eight characters of the hex digest are kept, so two ids whose digests
        // share that prefix get the same name; createUniqueFile then picks a different one for the
        // second.
        return folder + "_" + StringUtil3.toHex(digestData).substring(0, 8);
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the erased type parameter is never checked at run time, so a checked
        // throwable leaves undeclared; callers write "throw sneakyThrow(t)" so the compiler sees
        // that control ends there.
        throw (T) thrown;
    }
}

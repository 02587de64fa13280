// Stand-in for the JSR-75 PIM API (javax.microedition.pim), written from the project's callers.
// Backed by an in-memory implementation (InMemoryPIM) whose lists are shared within the JVM and kept
// across runs beside MicroEmulator's record stores.
package javax.microedition.pim;

public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int EVENT_LIST = 2;
    public static final int READ_WRITE = 3;

    private static PIM instance;

    protected PIM() {
    }

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new InMemoryPIM();
        }
        return instance;
    }

    public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;
}

package unnamed;

/**
 * Told by AutoDiscoveryTestThread when a test starts or ends and when all tests are done.
 */
public interface AutoDiscoveryListener {
    void testStateChanged();

    /**
     * Called once every test has ended, whether or not a server was found.
     */
    void testsCompleted();
}

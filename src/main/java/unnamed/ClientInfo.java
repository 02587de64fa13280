package unnamed;

/**
 * Client specs.
 */
final class ClientInfo {
    String first;
    String second;
    String third;

    /**
     * Holds the client id, the device and the operator codes unchecked.
     */
    ClientInfo(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}

package unnamed;

/** A key of a known size in bits. */
public interface SizedKey {
    /**
     * Counted in bits, so a 16-byte key gives 128.
     */
    int getBitLength();
}

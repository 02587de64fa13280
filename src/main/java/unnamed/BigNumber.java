package unnamed;

/** A big integer as the signers and key helpers read it. */
public interface BigNumber {
    byte[] toByteArray();
}

package unnamed;

/**
 * this interface is implemented by objects that can verify signatures.
 */
public interface Signer {
	/**
	 * initialise the signer.
	 * 
	 * @param forSigning
	 *            true if the signer should be initialised for signing, false
	 *            for verification
	 * @param params
	 *            the necessary parameters for the signer to function.
	 */
	public void init(boolean forSigning, Event3 params);

	/**
	 * verify the signature of the provided message.
	 * 
	 * @return true if the signature is verified, false otherwise.
	 */
	public boolean verifySignature(byte[] signature, BigNumber modulus,
			BigNumber publicExponent);
}

package unnamed;

/**
 * A message digest.
 */
public interface Digest {

	void update(byte[] buf, int offset, int length);

	int getDigestSize();

	/**
	 * Writes the digest to out at outOff and resets the digest.
	 *
	 * @return the number of bytes written
	 */
	int doFinal(byte[] out, int outOff);

}

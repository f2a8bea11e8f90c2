package unnamed;

/**
 * Feeds bytes of any length to a block cipher, one block at a time. The last block stays in the
 * buffer until doFinal, which finishes the message.
 */
public abstract class BufferedCipher {

	protected CbcCipher cipher;
	protected byte[] buf;
	protected int bufOff;
	protected boolean forEncryption;

	protected BufferedCipher(CbcCipher pCipher) {
		cipher = pCipher;
		buf = new byte[pCipher.getBlockSize()];
	}

	public final void init(boolean pForEncryption, CipherKey pKey) {
		forEncryption = pForEncryption;
		reset();
		cipher.init(pForEncryption, pKey);
	}

	/**
	 * Processes len bytes of in, starting at inOff, and writes the finished blocks to out.
	 *
	 * @return the number of bytes written to out
	 */
	public final int processBytes(byte[] pIn, int pInOff, int pLen, byte[] pOut, int pOutOff) {
		int written = 0;
		for (int i = 0; i < pLen; i++) {
			if (bufOff == buf.length) {
				written += cipher.processBlock(buf, 0, pOut, pOutOff + written);
				bufOff = 0;
			}
			buf[bufOff++] = pIn[pInOff + i];
		}
		return written;
	}

	public final void reset() {
		bufOff = 0;
		for (int i = 0; i < buf.length; i++) {
			buf[i] = 0;
		}
		cipher.reset();
	}

	/**
	 * @return the size of the output buffer that processBytes and doFinal need for len more bytes
	 */
	public abstract int getOutputSize(int pLen);

	/**
	 * Processes the buffered bytes, writes the last output to out and resets the cipher.
	 *
	 * @return the number of bytes written to out
	 */
	public abstract int doFinal(byte[] pOut, int pOutOff) throws CipherException;

}

package unnamed;

/**
 * DigestBase is a support class for the implementation of digest classes.
 */
public abstract class DigestBase implements Digest {

	/**
	 * The block buffer
	 */
	private byte[] buffer;

	/**
	 * The number of buffered bytes in state 
	 */	
	private int bufferPos;

	/**
	 * The number of processed bytes so far
	 */	
	private long byteCount;

	protected DigestBase() {
		super();
		buffer = new byte[4];
		bufferPos = 0;
	}

	/**
	 * Appends the byte x to the digest. 
	 * 
	 * @param x a single byte
	 */
	public final void update(byte x) {
		buffer[bufferPos++] = x;
		if (bufferPos == buffer.length) {
			processBlock(buffer, 0);
			bufferPos = 0;
		}
		byteCount += 1;
	}

	/**
	 * Appends the subarray buf[offset &hellip; offset+length-1] to the digest. 
	 * 
	 * @param buf a byte array
	 * @param offset the index of the first byte to digest
	 * @param length the number of bytes to digest
	 */
	public final void update(byte[] buf, int offset, int length) {
		while ((bufferPos != 0) && (length > 0)) {
			update(buf[offset]);
			offset++;
			length--;
		}
		while (length > buffer.length) {
			processBlock(buf, offset);
			offset += buffer.length;
			length -= buffer.length;
			byteCount += buffer.length;
		}
		while (length > 0) {
			update(buf[offset]);
			offset++;
			length--;
		}
	}

	/**
	 * Ends the digest.&nbsp; This method adds padding as necessary before 
	 * computing the message digest.
	 */
	public final void finish() {
		long bitLen = byteCount << 3;

		update((byte)0x80);

		while (bufferPos != 0) {
			update((byte)0);
		}

		processLength(bitLen);

		computeDigest();
	}

	/**
	 * Resets digest engine.
	 */
	public void reset() {
		byteCount = 0;
		bufferPos = 0;
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = 0;
		}
	}

	/**
	 * Processes message in 4 byte blocks.
	 * 
	 * @param in the input bytes
	 * @param inOff the index of the first byte of the block
	 */
	protected abstract void processBlock(byte[] in, int inOff);

	/**
	 * Processes the total message length.
	 * 
	 * @param bitLength the length in bits
	 */
	protected abstract void processLength(long bitLength);

	/**
	 * Performs the computing of the digest.
	 */
	protected abstract void computeDigest();

}

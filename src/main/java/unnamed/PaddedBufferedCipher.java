/*
 * Finishes buffered CBC messages with PKCS7 padding: encryption always adds a padded last block,
 * and decryption strips the padding from the last block.
 */
package unnamed;

/**
 * A buffered cipher whose messages are padded to whole blocks with PKCS7 padding.
 */
public final class PaddedBufferedCipher extends BufferedCipher {

	private PKCS7Padding padding = new PKCS7Padding();

	public PaddedBufferedCipher(CbcCipher pCipher) {
		super(pCipher);
	}

	public final int getOutputSize(int pLen) {
		int total = pLen + bufOff;
		if (forEncryption) {
			// Encryption rounds up to the next whole block: with 16-byte blocks, 20 bytes give
			// 20-4+16 = 32, and 32 bytes give 48, a full block of padding.
			return total - (total % buf.length) + buf.length;
		}
		return total;
	}

	public final int doFinal(byte[] pOut, int pOutOff) throws CipherException {
		int blockSize = buf.length;
		int written = 0;
		try {
			if (forEncryption) {
				if (bufOff == blockSize) {
					written = cipher.processBlock(buf, 0, pOut, pOutOff);
					bufOff = 0;
				}
				padding.addPadding(buf, bufOff);
				written += cipher.processBlock(buf, 0, pOut, pOutOff + written);
			} else {
				if (bufOff != blockSize) {
					throw new CipherException("last block incomplete in decryption");
				}
				byte[] block = new byte[blockSize];
				cipher.processBlock(buf, 0, block, 0);
				written = blockSize - padding.removePadding(block);
				System.arraycopy(block, 0, pOut, pOutOff, written);
			}
		} finally {
			// Reset runs even when the padding fails, so the cipher can start a new message.
			reset();
		}
		return written;
	}

}

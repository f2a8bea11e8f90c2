/*
 * Chains each block with the one before it: encryption XORs the plaintext into the previous cipher
 * block and encrypts that, while decryption decrypts and then XORs with the previous cipher block.
 * init and reset zero the chain, so every message starts from an all-zero vector.
 */
package unnamed;

/**
 * Cipher block chaining on a block engine, starting from a zero initialisation vector.
 */
public final class CbcCipher {

	private BlockEngine engine;
	private boolean forEncryption;

	/**
	 * The previous cipher block, or the initialisation vector.
	 */
	private byte[] chain;

	public CbcCipher(BlockEngine pEngine) {
		engine = pEngine;
		chain = new byte[pEngine.getBlockSize()];
	}

	public final void init(boolean pForEncryption, CipherKey pKey) {
		forEncryption = pForEncryption;
		engine.init(pForEncryption, pKey);
		reset();
	}

	public final int getBlockSize() {
		return engine.getBlockSize();
	}

	public final int processBlock(byte[] pIn, int pInOff, byte[] pOut, int pOutOff) {
		int size = chain.length;
		if (forEncryption) {
			for (int i = 0; i < size; i++) {
				chain[i] ^= pIn[pInOff + i];
			}
			engine.processBlock(chain, 0, pOut, pOutOff);
			System.arraycopy(pOut, pOutOff, chain, 0, size);
		} else {
			// The cipher block is copied before the engine runs so the chain stays right even when
			// pIn and pOut are the same array.
			byte[] cipherBlock = new byte[size];
			System.arraycopy(pIn, pInOff, cipherBlock, 0, size);
			engine.processBlock(pIn, pInOff, pOut, pOutOff);
			for (int i = 0; i < size; i++) {
				pOut[pOutOff + i] ^= chain[i];
			}
			chain = cipherBlock;
		}
		return size;
	}

	public final void reset() {
		chain = new byte[chain.length];
	}

}

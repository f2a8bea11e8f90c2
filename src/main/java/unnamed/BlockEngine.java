package unnamed;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * AES on blocks of 16 bytes. The block work is done by BouncyCastle's AES engine.
 */
public final class BlockEngine {

	private BlockCipher aes = AESEngine.newInstance();

	public final void init(boolean pForEncryption, CipherKey pKey) {
		aes.init(pForEncryption, new KeyParameter(pKey.getKey()));
	}

	public final int getBlockSize() {
		return aes.getBlockSize();
	}

	public final int processBlock(byte[] pIn, int pInOff, byte[] pOut, int pOutOff) {
		return aes.processBlock(pIn, pInOff, pOut, pOutOff);
	}

}

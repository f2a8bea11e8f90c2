package unnamed;

/**
 * The key of a cipher.
 */
public final class CipherKey {

	private byte[] key;

	public CipherKey(byte[] pKey) {
		key = new byte[pKey.length];
		System.arraycopy(pKey, 0, key, 0, pKey.length);
	}

	public final byte[] getKey() {
		return key;
	}

}

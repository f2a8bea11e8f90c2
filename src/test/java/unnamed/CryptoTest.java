/*
 * Compares the digest and cipher classes with the JDK's SHA-256 and AES/CBC/PKCS5Padding on the
 * same data. It also checks that cipher text of a bad length and bad padding raise their own
 * exceptions.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** The digest, the cipher and the hex codec that the safe's data rests on. */
class CryptoTest {

	/**
	 * Gives a fixed, non-uniform pattern: byte i is i*7+3 cut to 8 bits, so byte 0 is 3 and byte 1
	 * is 10.
	 */
	private static byte[] bytes(int length) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			data[i] = (byte) (i * 7 + 3);
		}
		return data;
	}

	@Test
	void theDigestIsSha256AtEveryPaddingBoundary() throws Exception {
		// These lengths straddle SHA-256's padding limits. 55 bytes plus the 0x80 marker and the
		// 8-byte length fill one 64-byte block exactly, while 56 forces an extra block.
		for (int length : new int[] {0, 1, 3, 55, 56, 63, 64, 65, 1000}) {
			Digest digest = new DigestImpl();
			byte[] data = bytes(length);
			// fed in two pieces, the second not word aligned
			digest.update(data, 0, length / 3);
			digest.update(data, length / 3, length - length / 3);
			byte[] out = new byte[digest.getDigestSize()];
			// doFinal returns the number of bytes written, which for SHA-256 is 32.
			assertEquals(32, digest.doFinal(out, 0));
			assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), out, "length " + length);
		}
	}

	@Test
	void theCipherIsAesCbcWithPkcs7Padding() throws Exception {
		byte[] key = bytes(32);
		// Length 0 encrypts to one whole padding block, and 16 gains a full extra block. The
		// reference uses a zero IV, so a cipher set up with only a key must match it.
		for (int length : new int[] {0, 15, 16, 17, 48}) {
			byte[] plain = bytes(length);
			BufferedCipher cipher = new PaddedBufferedCipher(new CbcCipher(new BlockEngine()));
			cipher.init(true, new CipherKey(key));
			byte[] out = new byte[cipher.getOutputSize(length)];
			int n = cipher.processBytes(plain, 0, length, out, 0);
			n += cipher.doFinal(out, n);
			Cipher reference = Cipher.getInstance("AES/CBC/PKCS5Padding");
			reference.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
			assertArrayEquals(reference.doFinal(plain), Arrays.copyOf(out, n), "length " + length);

			cipher.init(false, new CipherKey(key));
			// The output size allows for padding. The count m, after doFinal removes the padding,
			// trims back to the plain length.
			byte[] back = new byte[cipher.getOutputSize(n)];
			int m = cipher.processBytes(out, 0, n, back, 0);
			m += cipher.doFinal(back, m);
			assertArrayEquals(plain, Arrays.copyOf(back, m));
		}
	}

	@Test
	void aBrokenCipherTextIsACipherException() {
		BufferedCipher cipher = new PaddedBufferedCipher(new CbcCipher(new BlockEngine()));
		cipher.init(false, new CipherKey(bytes(32)));
		// 20 bytes is not a multiple of the 16-byte block, so doFinal must fail with
		// CipherException.
		cipher.processBytes(bytes(20), 0, 20, new byte[32], 0);
		assertThrows(CipherException.class, () -> cipher.doFinal(new byte[32], 0));
		byte[] block = bytes(16);
		// A last byte of 3 claims three padding bytes of value 3. Bytes 13 and 14 hold 94 and 101,
		// so removePadding must throw PaddingException.
		block[15] = 3;
		assertThrows(PaddingException.class, () -> new PKCS7Padding().removePadding(block));
	}
}

/*
 * Computes SHA-256 over 32-bit words handed in by DigestBase. Every four bytes become one word,
 * and every 16 words are compressed into the eight-word state. doFinal writes that state
 * big-endian and resets for the next message.
 */
package unnamed;

/**
 * SHA-256 (FIPS 180-4) on the word buffering of DigestBase: 32 bytes of digest.
 */
public final class DigestImpl extends DigestBase {

	private static final int DIGEST_LENGTH = 32;

	/**
	 * The round constants.
	 */
	private static final int[] K = {
		0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
		0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
		0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
		0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
		0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
		0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
		0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
		0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
	};

	/**
	 * The hash state.
	 */
	private int[] state = new int[8];

	/**
	 * The message schedule; the first 16 words are the current block.
	 */
	private int[] words = new int[64];

	/**
	 * The number of words of the current block.
	 */
	private int wordCount;

	public DigestImpl() {
		super();
		reset();
	}

	public final int getDigestSize() {
		return DIGEST_LENGTH;
	}

	public final int doFinal(byte[] out, int outOff) {
		finish();
		for (int i = 0; i < state.length; i++) {
			out[outOff + 4 * i] = (byte) (state[i] >>> 24);
			out[outOff + 4 * i + 1] = (byte) (state[i] >>> 16);
			out[outOff + 4 * i + 2] = (byte) (state[i] >>> 8);
			out[outOff + 4 * i + 3] = (byte) state[i];
		}
		reset();
		return DIGEST_LENGTH;
	}

	public final void reset() {
		super.reset();
		// The standard SHA-256 initial hash values; clearing the words as well lets a reset
		// instance start a new message.
		state[0] = 0x6a09e667;
		state[1] = 0xbb67ae85;
		state[2] = 0x3c6ef372;
		state[3] = 0xa54ff53a;
		state[4] = 0x510e527f;
		state[5] = 0x9b05688c;
		state[6] = 0x1f83d9ab;
		state[7] = 0x5be0cd19;
		wordCount = 0;
		for (int i = 0; i < words.length; i++) {
			words[i] = 0;
		}
	}

	protected final void processBlock(byte[] in, int inOff) {
		// Packs four bytes big-endian into one word; the sixteenth word completes a block and
		// triggers compression.
		words[wordCount++] = ((in[inOff] & 0xff) << 24) | ((in[inOff + 1] & 0xff) << 16)
				| ((in[inOff + 2] & 0xff) << 8) | (in[inOff + 3] & 0xff);
		if (wordCount == 16) {
			computeDigest();
		}
	}

	protected final void processLength(long bitLength) {
		// The bit length needs words 14 and 15. If more than 14 words are already filled, the
		// block is compressed first and the length goes into a fresh, zeroed block. For a 24-bit
		// message, words[14] becomes 0 and words[15] becomes 24.
		if (wordCount > 14) {
			computeDigest();
		}
		words[14] = (int) (bitLength >>> 32);
		words[15] = (int) bitLength;
	}

	/**
	 * Compresses the current block of 16 words into the state.
	 */
	protected final void computeDigest() {
		// Expands the 16 block words into the 64-word message schedule.
		for (int t = 16; t < 64; t++) {
			int w15 = words[t - 15];
			int w2 = words[t - 2];
			int s0 = rotate(w15, 7) ^ rotate(w15, 18) ^ (w15 >>> 3);
			int s1 = rotate(w2, 17) ^ rotate(w2, 19) ^ (w2 >>> 10);
			words[t] = words[t - 16] + s0 + words[t - 7] + s1;
		}
		int a = state[0];
		int b = state[1];
		int c = state[2];
		int d = state[3];
		int e = state[4];
		int f = state[5];
		int g = state[6];
		int h = state[7];
		// Each of the 64 rounds mixes one round constant and one schedule word into the working
		// variables.
		for (int t = 0; t < 64; t++) {
			int t1 = h + (rotate(e, 6) ^ rotate(e, 11) ^ rotate(e, 25)) + ((e & f) ^ (~e & g)) + K[t] + words[t];
			int t2 = (rotate(a, 2) ^ rotate(a, 13) ^ rotate(a, 22)) + ((a & b) ^ (a & c) ^ (b & c));
			h = g;
			g = f;
			f = e;
			e = d + t1;
			d = c;
			c = b;
			b = a;
			a = t1 + t2;
		}
		state[0] += a;
		state[1] += b;
		state[2] += c;
		state[3] += d;
		state[4] += e;
		state[5] += f;
		state[6] += g;
		state[7] += h;
		wordCount = 0;
		// Only the first 16 words are cleared, since the rest are recomputed from them; unwritten
		// slots of the next block then read as zero.
		for (int i = 0; i < 16; i++) {
			words[i] = 0;
		}
	}

	private static int rotate(int x, int n) {
		// Rotates right by n bits.
		return (x >>> n) | (x << (32 - n));
	}

}

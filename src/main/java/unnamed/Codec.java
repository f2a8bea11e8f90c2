package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Hexadecimal encoding and decoding on HexCodec.
 */
public final class Codec {

	private static final HexCodec HEX = new HexCodec();

	private Codec() {
	}

	/**
	 * Encodes bytes as lower case hex digits.
	 */
	public static byte[] convert(byte[] pData) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			HEX.encode(pData, 0, pData.length, out);
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
		return out.toByteArray();
	}

	/**
	 * Decodes a string of hex digits.
	 */
	public static byte[] convert(String pHex) {
		return decode(pHex.getBytes());
	}

	/**
	 * Decodes bytes that hold hex digits.
	 */
	public static byte[] decode(byte[] pHex) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			HEX.decode(pHex, 0, pHex.length, out);
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
		return out.toByteArray();
	}

}

/*
 * Signals a corrupted pad block found by PKCS7Padding.removePadding.
 */
package unnamed;

public final class PaddingException extends CipherException {

	public PaddingException() {
		super();
	}
	
	public PaddingException(String pMessage) {
		super(pMessage);
	}

}

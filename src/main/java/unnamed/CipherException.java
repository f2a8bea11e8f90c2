package unnamed;

/**
 * Thrown when a cipher cannot finish, e.g. on a corrupted padding.
 */
public class CipherException extends Exception {

	public CipherException() {
		super();
	}

	public CipherException(String pMessage) {
		super(pMessage);
	}

}

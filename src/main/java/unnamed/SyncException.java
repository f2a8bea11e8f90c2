package unnamed;

/**
 * Thrown when a catalog cannot be read: the XML is malformed or is not a catalog.
 */
public final class SyncException extends Exception {

	public SyncException(String pMessage) {
		super(pMessage);
	}

}

package unnamed;

/**
 * The edition of the password safe this build is. Edition 2 offers neither the update check nor
 * ServerSync; this build is edition 1, which offers both sync modes and the update check.
 */
public final class Edition {

	private static final int EDITION = 1;

	private static Edition instance = null;

	private Edition() {
	}

	public static synchronized Edition getInstance() {
		if (instance == null) {
			instance = new Edition();
		}
		return instance;
	}

	public final int getEdition() {
		return EDITION;
	}

}

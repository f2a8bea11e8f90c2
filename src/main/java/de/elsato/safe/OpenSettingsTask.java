package de.elsato.safe;

/**
 * Displays the form in which the settings of the application can be modified.
 * @see SettingsForm
 */
public final class OpenSettingsTask extends SafeTask {
	/**
	 * Constructor which calls the parent constructor
	 * with the safe object.
	 *
	 * @param safe the safe object.
	 */
	public OpenSettingsTask(Safe safe) {
		super(safe);
	}

	/**
	 * Creates a new settings form and displays it.
	 */
	public final void run() {
		// A new form is built on each run so it shows the settings as they are stored at that
		// moment.
		SettingsForm form = new SettingsForm(safe);
		safe.getDisplay().setCurrent(form);
	}
}

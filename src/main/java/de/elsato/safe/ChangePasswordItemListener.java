package de.elsato.safe;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

/**
 * Listener which restarts the automatic logout timer
 * whenever an item of the change password form changes.
 */
final class ChangePasswordItemListener implements ItemStateListener {
	/**
	 * The form whose safe's logout timer
	 * is restarted in case of an item state change.
	 */
	private ChangePasswordForm form = null;

	/**
	 * Constructor which is used to set the form
	 * whose safe's logout timer is restarted in case
	 * of an item state change.
	 *
	 * @param form the form to set
	 */
	ChangePasswordItemListener(ChangePasswordForm form) {
		this.form = form;
	}

	/**
	 * Restarts the automatic logout timer.
	 */
	public final void itemStateChanged(Item item) {
		form.safe.getTimer().restart();
	}
}

package de.elsato.safe;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

/**
 * Listener which restarts the automatic logout timer
 * whenever an item of the new entry form changes.
 */
final class NewEntryItemListener implements ItemStateListener {
	/**
	 * The form whose safe's logout timer
	 * is restarted in case of an item state change.
	 */
	private NewEntryForm form = null;
	
	/**
	 * Constructor which is used to set the form
	 * whose safe's logout timer is restarted in case
	 * of an item state change.
	 *
	 * @param form the form to set
	 */
	NewEntryItemListener(NewEntryForm form) {
		// form must not be null, since every item change reads its safe.
		this.form = form;
	}
	
	/**
	 * Restarts the automatic logout timer.
	 */
	public final void itemStateChanged(Item item) {
		// Any edit in the new-entry form counts as user activity and restarts the countdown.
		NewEntryForm.getSafe(form).getTimer().restart();
	}
}

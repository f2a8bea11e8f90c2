package de.elsato.safe;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

/**
 * Listener which restarts the automatic logout timer
 * whenever an item of the delete-all form changes.
 */
final class DeleteAllItemListener implements ItemStateListener {
	/**
	 * The form whose safe's logout timer
	 * is restarted in case of an item state change.
	 */
	private DeleteEntriesForm form = null;
	
	/**
	 * Constructor which is used to set the form
	 * whose safe's logout timer is restarted in case
	 * of an item state change.
	 *
	 * @param form the form to set
	 */
	DeleteAllItemListener(DeleteEntriesForm form) {
		// form must not be null, since every item change reads its safe through
		// DeleteEntriesForm.getSafe.
		this.form = form;
	}
	
	/**
	 * Restarts the automatic logout timer.
	 */
	public final void itemStateChanged(Item item) {
		// An item change on the delete-all form counts as user activity and restarts the
		// countdown.
		DeleteEntriesForm.getSafe(form).getTimer().restart();
	}
}

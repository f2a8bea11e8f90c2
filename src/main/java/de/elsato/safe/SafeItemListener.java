package de.elsato.safe;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

/**
 * Listener which restarts the automatic logout timer
 * whenever an item of the controller's form changes.
 */
final class SafeItemListener implements ItemStateListener {
	/**
	 * The controller whose safe's logout timer
	 * is restarted in case of an item state change.
	 */
	private Safe controller = null;
	
	/**
	 * Constructor which is used to set the controller
	 * whose safe's logout timer is restarted in case
	 * of an item state change.
	 *
	 * @param controller the controller to set
	 */
	SafeItemListener(Safe controller) {
		// controller must not be null, since every item change reaches the safe through
		// controller.getTimer().
		this.controller = controller;
	}
	
	/**
	 * Restarts the automatic logout timer.
	 */
	public final void itemStateChanged(Item item) {
		// Any edit on the form counts as user activity, so the inactivity countdown starts over
		// instead of ending the application mid-edit.
		controller.getTimer().restart();
	}
}

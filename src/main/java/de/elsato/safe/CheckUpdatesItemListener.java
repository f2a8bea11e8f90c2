/*
 * Counts any item change on CheckUpdatesForm as activity: it reaches the safe through the form's
 * static getSafe and restarts its logout timer.
 */
package de.elsato.safe;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

final class CheckUpdatesItemListener
implements ItemStateListener {
	
	private CheckUpdatesForm owner;
	
	CheckUpdatesItemListener(CheckUpdatesForm owner) {
		this.owner = owner;
	}
	
	public final void itemStateChanged(final Item item) {
		CheckUpdatesForm.getSafe(owner).getTimer().restart();
	}
	
}

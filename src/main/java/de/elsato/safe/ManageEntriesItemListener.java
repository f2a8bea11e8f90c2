/*
 * Restarts the safe's auto-logout timer on every item change of ManageEntriesForm, such as picking
 * another action in its choice group, via getSafe.
 */
package de.elsato.safe;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

final class ManageEntriesItemListener
implements ItemStateListener {
	
	private ManageEntriesForm owner;
	
	ManageEntriesItemListener(ManageEntriesForm owner) {
		this.owner = owner;
	}
	
	public final void itemStateChanged(final Item item) {
		ManageEntriesForm.getSafe(owner).getTimer().restart();
	}
	
}

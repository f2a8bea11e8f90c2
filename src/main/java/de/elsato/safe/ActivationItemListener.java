/*
 * Treats any item change on ActivationForm as user activity and restarts the safe's auto-logout
 * timer, reaching the safe through the form's static accessor.
 */
package de.elsato.safe;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

final class ActivationItemListener
implements ItemStateListener {
	
	private ActivationForm owner;
	
	ActivationItemListener(ActivationForm owner) {
		this.owner = owner;
	}
	
	public final void itemStateChanged(final Item item) {
		ActivationForm.getSafe(owner).getTimer().restart();
	}
	
}

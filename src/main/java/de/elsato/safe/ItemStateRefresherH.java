package de.elsato.safe;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

final class ItemStateRefresherH
implements ItemStateListener {
	
	private ActivationForm owner;
	
	ItemStateRefresherH(ActivationForm owner) {
		this.owner = owner;
	}
	
	public final void itemStateChanged(final Item item) {
		ActivationForm.getSafe(owner).getTimer().restart();
	}
	
}

package de.elsato.safe;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

final class ItemStateRefresher
implements ItemStateListener {
	
	private UpdateForm2 owner;
	
	ItemStateRefresher(UpdateForm2 owner) {
		this.owner = owner;
	}
	
	public final void itemStateChanged(final Item item) {
		UpdateForm2.getSafe(owner).getTimer().restart();
	}
	
}

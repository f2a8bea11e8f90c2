package de.elsato.safe;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

/**
 * Any item change on DeleteEntriesForm restarts the auto-logout timer.
 */
final class ManageItemListener implements ItemStateListener {

    private DeleteEntriesForm manageForm;

    ManageItemListener(DeleteEntriesForm manageForm) {
        this.manageForm = manageForm;
    }

    public void itemStateChanged(Item item) {
        DeleteEntriesForm.getSafe(manageForm).getTimer().restart();
    }
}

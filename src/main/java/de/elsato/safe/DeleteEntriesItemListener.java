/*
 * Holds only the form and reaches the safe through DeleteEntriesForm's static getSafe accessor, so
 * each item change restarts that safe's auto-logout timer.
 */
package de.elsato.safe;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

/**
 * Any item change on DeleteEntriesForm restarts the auto-logout timer.
 */
final class DeleteEntriesItemListener implements ItemStateListener {

    private DeleteEntriesForm form;

    DeleteEntriesItemListener(DeleteEntriesForm form) {
        this.form = form;
    }

    public void itemStateChanged(Item item) {
        DeleteEntriesForm.getSafe(form).getTimer().restart();
    }
}

/*
 * Restarts the safe's auto-logout timer whenever any item on the given UpdateForm changes, so
 * editing that form counts as activity.
 */
package de.elsato.safe;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

final class UpdateInfoItemListener implements ItemStateListener {

    private UpdateForm infoScreen;

    UpdateInfoItemListener(UpdateForm infoScreen) {
        this.infoScreen = infoScreen;
    }

    public void itemStateChanged(Item item) {
        UpdateForm.getSafe(infoScreen).getTimer().restart();
    }
}

/*
 * Restarts the safe's logout timer on any item change in the settings form, reaching Safe through
 * SettingsForm.getSafe.
 */
package de.elsato.safe;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

final class SettingsItemListener implements ItemStateListener {

    private SettingsForm settingsForm;

    SettingsItemListener(SettingsForm settingsForm) {
        this.settingsForm = settingsForm;
    }

    public void itemStateChanged(Item item) {
        SettingsForm.getSafe(settingsForm).getTimer().restart();
    }
}

package de.elsato.safe;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

/**
 * Any item change on the synchronization form restarts the auto-logout timer.
 */
final class SyncItemListener implements ItemStateListener {

    private SyncForm syncForm;

    SyncItemListener(SyncForm syncForm) {
        this.syncForm = syncForm;
    }

    public void itemStateChanged(Item item) {
        SyncForm.getSafe(syncForm).getTimer().restart();
    }
}

/*
 * Restarts the safe's logout timer whenever an item on the push form changes, reaching Safe
 * through PushEntriesForm.getSafe.
 */
package de.elsato.safe;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

final class PushEntriesItemListener implements ItemStateListener
{

        private PushEntriesForm form;

        PushEntriesItemListener(PushEntriesForm form)
        {
            this.form = form;
        }

        public final void itemStateChanged(Item item)
        {
            PushEntriesForm.getSafe(form).getTimer().restart();
        }
}

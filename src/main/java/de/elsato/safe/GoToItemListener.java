/*
 * Restarts the safe's automatic logout timer on every item change in a GoToForm, reaching the safe
 * through GoToForm's static accessor.
 */
package de.elsato.safe;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

final class GoToItemListener implements ItemStateListener {


    private GoToForm form;

    GoToItemListener(GoToForm form) {
        this.form = form;
    }

    public final void itemStateChanged(Item item)
    {
        GoToForm.getSafe(form).getTimer().restart();
    }

}

package de.elsato.safe;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import unnamed.Translator;

/**
 * A task that runs on its own thread. While it runs, the task itself is the screen: it asks the
 * user to stand by.
 */
public abstract class SafeTask extends Form implements Runnable {
	/**
	 * Reference to the main MIDlet.
	 */
	protected Safe safe = null;

	/**
	 * Constructor which sets the main MIDlet and the stand-by text.
	 *
	 * @param safe reference to the main MIDlet
	 */
	public SafeTask(Safe safe) {
		super("MobileKnox - " + Translator.getInstance().translate("Info"));
		this.safe = safe;
		this.append(new StringItem(null, Translator.getInstance().translate("Processingofdatastarted.Pleasestand-by.")));
	}
}

package de.elsato.safe;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import unnamed.StringUtil;
import unnamed.Translator;

/**
 * Displays how many entries are stored, how many of them are locally modified
 * and how many are marked for removal.
 */
public final class StatisticsForm extends Form implements CommandListener {
	/**
	 * Reference to the main MIDlet
	 */
	private Safe safe = null;

	/**
	 * OK command: back to the main form.
	 */
	private Command okCommand = null;

	/**
	 * Constructor which sets the main MIDlet and the counts to display.
	 *
	 * @param safe reference to the main MIDlet
	 * @param entries the number of stored entries
	 * @param modified the number of locally modified entries
	 * @param removed the number of entries marked for removal
	 */
	public StatisticsForm(Safe safe, int entries, int modified, int removed) {
		super("MobileKnox - " + Translator.getInstance().translate("Statistics"));
		this.safe = safe;

		String message = StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace(Translator.getInstance().translate("storesentries.arelocallymodified.aremarkedforremoval."), "{0}", "MobileKnox"), "{1}", String.valueOf(entries)), "{2}", String.valueOf(modified)), "{3}", String.valueOf(removed));
		this.append(new StringItem(Translator.getInstance().translate("Statistics"), message));

		// Commands
		okCommand = new Command(Translator.getInstance().translate("Ok"), Command.OK, 1);
		this.addCommand(okCommand);
		this.setCommandListener(this);
		this.setItemStateListener(new StatisticsItemListener(this));
	}

	/**
	 * Command action. The OK command returns to the main form.
	 *
	 * @param cmd the command which is executed
	 * @param d source of the event
	 */
	public final void commandAction(Command cmd, Displayable d) {
		// Restart the automatic logout timer
		safe.getTimer().restart();

		if (cmd == okCommand) {
			safe.showMainForm();
		}
	}

	/**
	 * Gives the item listener access to the main MIDlet.
	 *
	 * @param form the form
	 * @return the main MIDlet of the form
	 */
	static Safe getSafe(StatisticsForm form) {
		return form.safe;
	}
}

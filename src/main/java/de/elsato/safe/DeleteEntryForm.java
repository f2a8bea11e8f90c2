package de.elsato.safe;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import unnamed.EditableSafeElement;
import unnamed.StringUtil;
import unnamed.Translator;

/**
 * Asks for confirmation before deleting one entry. On OK the entry is kept as a record flagged
 * deleted rather than dropped.
 */
public final class DeleteEntryForm extends Form implements CommandListener {
	private Safe safe = null;
	private EditableSafeElement entry = null;
	private Command okCommand = null;
	private Command cancelCommand = null;


	public DeleteEntryForm(Safe safe, EditableSafeElement entry) {
		super("MobileKnox - " + Translator.getInstance().translate("DeleteEntry"));
		this.safe = safe;
		this.entry = entry;

		// The entry's title fills placeholder {0} of the confirmation text.
		StringItem warning = new StringItem(Translator.getInstance().translate("Warning") + ":", StringUtil.replace(Translator.getInstance().translate("Doyoureallywanttodeletetheentrywithtitle?"), "{0}", entry.getTitle()));
		this.append(warning);

		// Commands
		okCommand = new Command(Translator.getInstance().translate("Ok"), Command.OK, 1);
		cancelCommand = new Command(Translator.getInstance().translate("Cancel"), Command.CANCEL, 2);
		this.addCommand(okCommand);
		this.addCommand(cancelCommand);
		this.setCommandListener(this);
		this.setItemStateListener(new DeleteEntryItemListener(this));

		this.setCommandListener(this);
	}
	
	public final void commandAction(Command cmd, Displayable d) {
		// Restart the automatic logout timer
		safe.getTimer().restart();

		if (cmd == okCommand) {
			// The flag is set before addEntry so the stored copy is marked deleted, and the removal
			// counts as a local modification for the next synchronization. The old record is removed
			// first so the entry is not stored twice.
			entry.setRemoved(true);
			entry.setModified(System.currentTimeMillis());
			safe.deleteEntry(entry.getId());
			safe.addEntry(entry);
			safe.refreshEntries();
		}
		if (cmd == cancelCommand) {
			safe.showMainForm();
		}
	}

	/**
	 * Gives the item listener access to the main MIDlet.
	 *
	 * @param form the form
	 * @return the main MIDlet of the form
	 */
	static Safe getSafe(DeleteEntryForm form) {
		return form.safe;
	}
}

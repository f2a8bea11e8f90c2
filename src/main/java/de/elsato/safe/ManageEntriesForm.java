package de.elsato.safe;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import unnamed.StringUtil;
import unnamed.Translator;

/**
 * Displays options for managing entries
 * @see ManageEntriesForm#commandAction
 */
public final class ManageEntriesForm extends Form implements CommandListener {
	/**
	 * Reference to the main MIDlet
	 */
	private Safe safe = null;

	/**
	 * OK command: in case the user selected a choice
	 * go to the next form from that choice.
	 * @see ManageEntriesForm#commandAction
	 */
	private Command okCommand = null;
	
	/**
	 * Cancel command: back to the main form.
	 * @see ManageEntriesForm#commandAction
	 */
	private Command cancelCommand = null;

	/**
	 * List of choices from which the user must select one
	 */
	private ChoiceGroup actionGroup = null;
	
	/**
	 * Constructor which sets the main MIDlet.
	 *
	 * @param safe reference to the main MIDlet
	 */
	public ManageEntriesForm(Safe safe) {
		super("MobileKnox - " + Translator.getInstance().translate("ManageEntries"));
		
		// Constructor setup
		this.safe = safe;

		// List of choices
		actionGroup = new ChoiceGroup(Translator.getInstance().translate("Whatdoyouwanttodo?"), ChoiceGroup.POPUP);
		// commandAction identifies this choice by its translated text, so the label must match the
		// one translated there. Every other choice leads to the push form.
		actionGroup.append(Translator.getInstance().translate("Deleteallentries"), null);
		String message = StringUtil.replace(Translator.getInstance().translate("Pushallentriesto"), 
			"{0}", "DesktopKnox");
		actionGroup.append(message, null);
		this.append(actionGroup);

		// Commands
		okCommand = new Command(Translator.getInstance().translate("Ok"), Command.OK, 1);
		cancelCommand = new Command(Translator.getInstance().translate("Cancel"), Command.CANCEL, 2);
		this.addCommand(okCommand);
		this.addCommand(cancelCommand);
		this.setCommandListener(this);
		this.setItemStateListener(new ManageEntriesItemListener(this));
	}
	
	/**
	 * Command action. 
	 * In case the OK command is pressed (representing
	 * the case that the user made a selection), the user
	 * is directed to the next form.
	 * In case the Cancel command is pressed, only return to the main form.
	 *
	 * @param cmd the command which is executed
	 * @param d source of the event
	 */
	public final void commandAction(Command cmd, Displayable d) {
		// Stop the automatic logout timer
		safe.getTimer().stop();
		
		// The timer stays stopped while the next form is built and shown. It is restarted at the
		// end, even when neither command matched.
		if (cmd == okCommand) {
			String action = actionGroup.getString(actionGroup.getSelectedIndex());
			// Comparing text rather than index means any choice other than delete-all, including
			// one added later, opens the push form.
			if (action.equals(Translator.getInstance().translate("Deleteallentries"))) {
				safe.getDisplay().setCurrent(new DeleteEntriesForm(safe));
			} else 
				safe.getDisplay().setCurrent(new PushEntriesForm(safe));
		}
		if (cmd == cancelCommand) {
			safe.showMainForm();
		}
		
		// Restart the automatic logout timer
		safe.getTimer().restart();
	}

	/**
	 * Gives the item listener access to the main MIDlet.
	 *
	 * @param form the form
	 * @return the main MIDlet of the form
	 */
	static Safe getSafe(ManageEntriesForm form) {
		return form.safe;
	}
}

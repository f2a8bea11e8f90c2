package de.elsato.safe;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStoreException;

import unnamed.Translator;

/**
 * Asks for the language at the first start, before the master password is set.
 */
public final class LanguageForm extends Form implements CommandListener {
	/**
	 * Reference to the main MIDlet
	 */
	private Safe safe = null;

	/**
	 * The screen that follows the choice.
	 */
	private Displayable next = null;

	/**
	 * Set of single choices, from which the user must select the language.
	 */
	private ChoiceGroup languageGroup = null;

	/**
	 * OK command: store the language and go to the next screen.
	 */
	private Command okCommand = null;

	/**
	 * Constructor which sets the main MIDlet and the screen that follows.
	 *
	 * @param safe reference to the main MIDlet
	 * @param next the screen shown after the choice
	 */
	public LanguageForm(Safe safe, Displayable next) {
		super("MobileKnox - " + Translator.getInstance().translate("Language"));
		this.safe = safe;
		this.next = next;

		// Language
		languageGroup = new ChoiceGroup(Translator.getInstance().translate("Language") + ":", ChoiceGroup.POPUP);
		languageGroup.append("English", null);
		languageGroup.append("Deutsch", null);
		this.append(languageGroup);

		// Commands
		okCommand = new Command(Translator.getInstance().translate("Ok"), Command.OK, 1);
		this.addCommand(okCommand);
		this.setCommandListener(this);
		this.setItemStateListener(new LanguageItemListener(this));
	}

	/**
	 * Command action. The OK command stores the selected language and shows the next screen.
	 *
	 * @param cmd the command which is executed
	 * @param d source of the event
	 */
	public final void commandAction(Command cmd, Displayable d) {
		// Restart the automatic logout timer
		safe.getTimer().restart();

		if (cmd == okCommand) {
			try {
				SettingsStore.getInstance().setLanguage(languageGroup.getString(languageGroup.getSelectedIndex()));
				safe.getDisplay().setCurrent(next);
			} catch (RecordStoreException rse) {
				System.out.println(rse.getMessage());
				Alert alert = new Alert("MobileKnox - " + Translator.getInstance().translate("Error"),
					Translator.getInstance().translate("Problemwithopeningtherecordstore.") + " " +
					rse.getMessage() + "...",
					null, AlertType.ERROR);
				alert.setTimeout(Alert.FOREVER);
				safe.getDisplay().setCurrent(alert);
			} catch (IOException ioe) {
				System.out.println(ioe.getMessage());
				Alert alert = new Alert("MobileKnox - " + Translator.getInstance().translate("Error"),
					Translator.getInstance().translate("Problemwithwritingdataintotherecordstore.") + " " +
					ioe.getMessage() + "...",
					null, AlertType.ERROR);
				alert.setTimeout(Alert.FOREVER);
				safe.getDisplay().setCurrent(alert);
			}
		}
	}

	/**
	 * Gives the item listener access to the main MIDlet.
	 *
	 * @param form the form
	 * @return the main MIDlet of the form
	 */
	static Safe getSafe(LanguageForm form) {
		return form.safe;
	}
}

package de.elsato.safe;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import unnamed.EditableSafeElement;
import unnamed.StringUtil;
import unnamed.Translator;

/**
 * NewEntryForm is the form for creating a new entry.
 */
public final class NewEntryForm extends Form implements CommandListener {
	/**
	 * Reference to the main MIDlet
	 */
	private Safe safe = null;

	/**
	 * List of categories
	 */
	private ChoiceGroup categoryGroup = null;

	/**
	 * Entry title
	 */
	private TextField titleField = null;

	/**
	 * Entry content
	 */
	private TextField contentField = null;

	/**
	 * OK command: create the entry and go to the main form.
	 */
	private Command okCommand = null;

	/**
	 * Cancel command: go to back to the main form.
	 */
	private Command cancelCommand = null;

	/**
	 * Constructor for the entry creation.
	 *
	 * @param safe reference to the main MIDlet
	 * @param selectedCategory the category which is selected in the main form
	 */
	public NewEntryForm(Safe safe, String selectedCategory) {
		super("MobileKnox - " + Translator.getInstance().translate("NewEntry"));
		this.safe = safe;

		// List of categories
		this.categoryGroup = new ChoiceGroup(Translator.getInstance().translate("Category") + ":", ChoiceGroup.POPUP);
		Vector allCategories = safe.getCategories();
		for (int i = 0; i < allCategories.size(); i++) {
			String category = (String) allCategories.elementAt(i);
			// An empty category name is shown as a single space so it still has a visible,
			// selectable row. commandAction maps " " back to "", so a category really named " "
			// would be stored as "".
			if (category.length() == 0) category = new String(" ");
			categoryGroup.append(category, null);
		}
		// Choice indices match allCategories one to one because every category is appended,
		// including the empty one. selectedCategory must be in the list: otherwise indexOf gives
		// -1 and setSelectedIndex throws.
		categoryGroup.setSelectedIndex(allCategories.indexOf(selectedCategory), true);
		this.append(categoryGroup);

		// Entry title
		this.titleField = new TextField(Translator.getInstance().translate("Title") + ":", null, 128, TextField.ANY);
		// The field limits of 128 and 32768 characters are the same bounds commandAction checks.
		// The title is checked again there after prepareTitle.
		this.contentField = new TextField(Translator.getInstance().translate("Content") + ":", null, 32768, TextField.ANY);
		this.append(titleField);
		this.append(contentField);

		// Commands
		this.okCommand = new Command(Translator.getInstance().translate("Ok"), Command.OK, 1);
		this.cancelCommand = new Command(Translator.getInstance().translate("Cancel"), Command.CANCEL, 1);
		this.addCommand(okCommand);
		this.addCommand(cancelCommand);
		this.setCommandListener(this);
		// Typing in any field restarts the logout timer.
		this.setItemStateListener(new NewEntryItemListener(this));
	}
	
	/**
	 * Command action. 
	 * In case the OK command is pressed, the entry which was given
	 * in the entry form is stored in the safe. Then return to the 
	 * main form.
	 * In case the Cancel command is pressed, only return to the main form.
	 *
	 * @param cmd the command which is executed
	 * @param d source of the event
	 */
	public final void commandAction(Command cmd, Displayable d) {
		if (cmd == okCommand) {
			String category = categoryGroup.getString(categoryGroup.getSelectedIndex());
			// Undo the constructor's placeholder so the entry is stored under the empty category.
			if (category.equals(" ")) category = new String("");
			EditableSafeElement element = new EditableSafeElement(category,
				this.safe.replaceNewlines(titleField.getString()),
				contentField.getString());
			// Each limit shows its own alert. If both are exceeded, the content alert replaces the
			// title alert.
			if (element.getTitle().length() > 128) {
				String message = StringUtil.replace(Translator.getInstance().translate("Titlelengthistoolong.Themaximumischaracters.Pleaseshortenit."),
					"{0}", String.valueOf(128));
				Alert alert = new Alert("MobileKnox - " + Translator.getInstance().translate("Warning"),
					message, null, AlertType.WARNING);
				alert.setTimeout(Alert.FOREVER);
				safe.getDisplay().setCurrent(alert);
			}
			if (element.getContent().length() > 32768) {
				String message = StringUtil.replace(Translator.getInstance().translate("Contentlengthistoolong.Themaximumischaracters.Pleaseshortenit."),
					"{0}", String.valueOf(32768));
				Alert alert = new Alert("MobileKnox - " + Translator.getInstance().translate("Warning"),
					message, null, AlertType.WARNING);
				alert.setTimeout(Alert.FOREVER);
				safe.getDisplay().setCurrent(alert);
			}
			// The entry is stored only when both limits hold. Otherwise the form stays behind the
			// alert so the user can shorten the text.
			if ((element.getTitle().length() <= 128) && (element.getContent().length() <= 32768)) {
				safe.addEntry(element);
				safe.refreshEntries();
			}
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
	static Safe getSafe(NewEntryForm form) {
		return form.safe;
	}
}

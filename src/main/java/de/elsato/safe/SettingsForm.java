package de.elsato.safe;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

import unnamed.Edition;
import unnamed.StringUtil;
import unnamed.Translator;

/**
 * Displays the settings of the application. 
 * This includes activation of export, import, statistics feature
 * and automatic check for updates. Furthermore settings for
 * synchronization can be made.
 */
public final class SettingsForm extends Form implements CommandListener {
	/**
	 * Reference to the main MIDlet.
	 */
	private Safe safe = null;
	
	/**
	 * Reference to the settings.
	 */
	private SettingsStore settings = null;
	
	/**
	 * Reference to the configuration class.
	 */
	private PlatformSupport config = null;
	
	/**
	 * Reference to the MobileKnox editions class.
	 */
	private Edition edition = null;
	
	/**
	 * Set of multiple choices, from which the user selects according to
	 * his preferences.
	 */
	private ChoiceGroup enableGroup = null;
	
	/**
	 * Set of single choices, from which the user must select the sync mode.
	 */
	private ChoiceGroup syncModeGroup = null ;	
	
	/**
	 * Set of single choices, from which the user must select the language.
	 */
	private ChoiceGroup languageGroup = null;
	
	/**
	 * IP address or host name of the server
	 */
	private TextField serverField = null;
	
	/**
	 * OK command: set the selected values and go to next form.
	 * @see SettingsForm#commandAction
	 */
	private Command okCommand = null;
	
	/**
	 * Cancel command: back to the main form.
	 * @see SettingsForm#commandAction
	 */
	private Command cancelCommand = null;

	/**
	 * Constructor which sets the main MIDlet, reads the current safe settings
	 * and sets the choice groups.
	 *
	 * @param safe reference to the main MIDlet
	 */
	public SettingsForm(Safe safe) {
		super("MobileKnox - " + Translator.getInstance().translate("Settings"));
		
		// Constructor setup
		this.safe = safe;
		this.settings = SettingsStore.getInstance();
		this.config = PlatformSupport.getInstance();
		this.edition = Edition.getInstance();
		
		// Enable
		enableGroup = new ChoiceGroup(Translator.getInstance().translate("Enable") + ":", ChoiceGroup.MULTIPLE);
		enableGroup.append(Translator.getInstance().translate("Automaticlogout"), null);
		enableGroup.append(Translator.getInstance().translate("Go-to"), null);
		enableGroup.append(Translator.getInstance().translate("Changemasterpassword"), null);
		enableGroup.append(Translator.getInstance().translate("Manageentries"), null);
		// Entries are appended in a fixed order, and some only under conditions. The index walk
		// below and the one in commandAction must skip exactly the same entries.
		if (edition.getEdition() != 2)
			enableGroup.append(Translator.getInstance().translate("Checkforupdates"), null);
		if (config.isFileApiSupported())
			enableGroup.append(Translator.getInstance().translate("Import/Export"), null);
		enableGroup.append(Translator.getInstance().translate("Statistics"), null);
		if (config.isXmlSupported())
			enableGroup.append(Translator.getInstance().translate("Synchronization"), null);
		// index follows the positions the appends created. Example: edition 2 without
		// import/export puts Statistics at index 4. Any other edition with import/export puts it
		// at 6, and Synchronization at 7.
		int index = 0;
		enableGroup.setSelectedIndex(index, settings.isAutoLogout());
		index++;
		enableGroup.setSelectedIndex(index, settings.isGoTo());
		index++;
		enableGroup.setSelectedIndex(index, settings.isChangeMasterPassword());
		index++;
		enableGroup.setSelectedIndex(index, settings.isManageEntries());
		index++;
		if (edition.getEdition() != 2) {
			enableGroup.setSelectedIndex(index, settings.isCheckForUpdates());
			index++;
		}
		if (config.isFileApiSupported()) {
			enableGroup.setSelectedIndex(index, settings.isImportExport());
			index++;
		}
		enableGroup.setSelectedIndex(index, settings.isStatistics());
		index++;
		// There is no increment after the last optional entry because nothing follows it.
		if (config.isXmlSupported())
			enableGroup.setSelectedIndex(index, settings.isSynchronization());
		this.append(enableGroup);
		
		// Synchronization
		if (config.isXmlSupported()) {
			syncModeGroup = new ChoiceGroup(Translator.getInstance().translate("SyncMode") + ":", ChoiceGroup.POPUP);
			// Edition 2 gets only DirectSync, at index 0. For other editions ServerSync is index 0
			// and DirectSync is index 1.
			if (edition.getEdition() != 2)
				syncModeGroup.append("ServerSync", null);
			syncModeGroup.append("DirectSync", null);
			// Editions 0, 1 and 3 have both modes. Any stored mode other than ServerSync selects
			// DirectSync.
			if ((edition.getEdition() == 1) || (edition.getEdition() == 0) || (edition.getEdition() == 3)) {
				if (settings.getSyncMode().equals("ServerSync")) syncModeGroup.setSelectedIndex(0, true);
				else syncModeGroup.setSelectedIndex(1, true);
			} else {
				// Edition 2 has only DirectSync here. A stored mode other than DirectSync sets no
				// selection and leaves the group's default.
				if (settings.getSyncMode().equals("DirectSync")) syncModeGroup.setSelectedIndex(0, true);
			}
			this.append(syncModeGroup);
		}
		if (config.isXmlSupported()) {
			String caption = StringUtil.replace(Translator.getInstance().translate("IPaddressorhostnameof") + ":", "{0}", "DesktopKnox");
			// The field is pre-filled with the stored address and limited to 256 characters.
			serverField = new TextField(caption, settings.getServerAddress(), 256, TextField.ANY);
			this.append(serverField);
		}
		
		// Language
		languageGroup = new ChoiceGroup(Translator.getInstance().translate("Language") + ":", ChoiceGroup.POPUP);
		languageGroup.append("English", null);
		languageGroup.append("Deutsch", null);
		// Any stored language other than English selects Deutsch at index 1.
		if (settings.getLanguage().equals("English")) languageGroup.setSelectedIndex(0, true);
		else languageGroup.setSelectedIndex(1, true);
		this.append(languageGroup);
		
		// Commands
		okCommand = new Command(Translator.getInstance().translate("Ok"), Command.OK, 1);
		cancelCommand = new Command(Translator.getInstance().translate("Cancel"), Command.CANCEL, 2);
		this.addCommand(okCommand);
		this.addCommand(cancelCommand);
		this.setCommandListener(this);
		this.setItemStateListener(new SettingsItemListener(this));
	}
	
	/**
	 * Command action. 
	 * In case the OK command is pressed (representing the case that the user made a selection), the settings are set.
	 * In case the Cancel command is pressed, only return to the main form.
	 *
	 * @param cmd the command which is executed
	 * @param d source of the event
	 */
	public final void commandAction(Command cmd, Displayable d) {
		// Restart the automatic logout timer
		safe.getTimer().restart();
		
		if (cmd == okCommand) {
			try {
				// Flags are read back in the same positional order the constructor used. A
				// mismatch would store each flag under the wrong setting.
				int index = 0;
				settings.setAutoLogout(enableGroup.isSelected(index));
				index++;
				settings.setGoTo(enableGroup.isSelected(index));
				index++;
				settings.setChangeMasterPassword(enableGroup.isSelected(index));
				index++;
				settings.setManageEntries(enableGroup.isSelected(index));
				index++;
				if (edition.getEdition() != 2) {
					settings.setCheckForUpdates(enableGroup.isSelected(index));
					index++;
				}
				if (config.isFileApiSupported()) {
					settings.setImportExport(enableGroup.isSelected(index));
					index++;
				}
				settings.setStatistics(enableGroup.isSelected(index));
				index++;
				// syncModeGroup and serverField exist only when isXmlSupported is true, so all three sync
				// lines need the guard.
				if (config.isXmlSupported()) settings.setSynchronization(enableGroup.isSelected(index));
				// The mode is stored as its displayed label, which is the value SyncForm and the
				// constructor compare against.
				if (config.isXmlSupported()) settings.setSyncMode(syncModeGroup.getString(syncModeGroup.getSelectedIndex()));
				if (config.isXmlSupported()) settings.setServerAddress(serverField.getString());
				// The language is likewise stored as its label, matching the comparison in the
				// constructor.
				settings.setLanguage(languageGroup.getString(languageGroup.getSelectedIndex()));
				// This is reached only if every setter succeeded. A failure partway leaves the
				// earlier settings already written.
				safe.refreshEntries();
			} catch (RecordStoreException rse) {
				// A RecordStoreException is reported as a failure to open the store, and an
				// IOException below as a write failure. In both cases the form stays behind the
				// alert.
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
		// Cancel writes nothing, so every change made on the form is discarded.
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
	static Safe getSafe(SettingsForm form) {
		return form.safe;
	}
}

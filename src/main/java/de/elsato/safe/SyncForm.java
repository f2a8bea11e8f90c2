package de.elsato.safe;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import unnamed.ServerSyncTask;
import unnamed.StringUtil;
import unnamed.Translator;

/**
 * Displays options for synchronization.
 */
public final class SyncForm extends Form implements CommandListener {
	/**
	 * Reference to the main MIDlet
	 */
	private Safe safe = null;
	
	/**
	 * OK command: start the synchronization.
	 * @see SyncForm#commandAction
	 */
	private Command okCommand = null;
	
	/**
	 * Cancel command: back to the main form.
	 * @see SyncForm#commandAction
	 */
	private Command cancelCommand = null;
		
	/**
	 * Constructor which sets the main MIDlet.
	 *
	 * @param safe reference to the main MIDlet
	 */
	public SyncForm(Safe safe) {
		super("MobileKnox - " + Translator.getInstance().translate("Synchronization"));
		
		// Constructor setup
		this.safe = safe;
		
		// Only the exact value "DirectSync" selects the direct-sync text. Any other mode gets the
		// ServerSync text.
		if (SettingsStore.getInstance().getSyncMode().equals("DirectSync")) {
			// Warning message
			String message = StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace(Translator.getInstance().translate("PleasemakesurethattheIPaddressofiscorrectlyconfiguredinthesettings.Pleaseclickon\"Synchronize\"atbeforeyouproceed."), "{0}", "DesktopKnox"), "{1}", "DesktopKnox"), "{2}", "DesktopKnox"), "{3}", "MobileKnox"), "{4}", "DesktopKnox");
			this.append(new StringItem(Translator.getInstance().translate("Synchronization"), message));
		} else {
			// Warning message
			String message = StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace(Translator.getInstance().translate("YouareusingServerSync.PleasemakesureisalsoconfiguredtouseServerSync.Beforeyouproceed,pleaseclickonthe\"Synchronize\"iconat."), "{0}", "DesktopKnox"), "{1}", "DesktopKnox"), "{2}", "MobileKnox"), "{3}", "DesktopKnox");
			this.append(new StringItem(Translator.getInstance().translate("Synchronization"), message));			
		}
		
		// Commands
		okCommand = new Command(Translator.getInstance().translate("Ok"), Command.OK, 1);
		cancelCommand = new Command(Translator.getInstance().translate("Cancel"), Command.CANCEL, 2);
		this.addCommand(okCommand);
		this.addCommand(cancelCommand);
		this.setCommandListener(this);
		this.setItemStateListener(new SyncItemListener(this));
	}
	
	/**
	 * Command action. 
	 * In case the OK command is pressed, the synchronization
	 * is started in a new thread.
	 * In case the Cancel command is pressed, only return to the main form.
	 *
	 * @param cmd the command which is executed
	 * @param d source of the event
	 */
	public final void commandAction(Command cmd, Displayable d) {
		// Restart the automatic logout timer
		safe.getTimer().restart();
		
		// The sync task is both the screen shown and the Runnable. It runs on its own thread so
		// the connection does not block the UI thread.
		if (cmd == okCommand) {
			ServerSyncTask sync = new ServerSyncTask(safe);
			safe.getDisplay().setCurrent(sync);
			Thread thread = new Thread(sync);
			thread.start();
		}
		// The logout timer was already restarted above for both commands.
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
	static Safe getSafe(SyncForm form) {
		return form.safe;
	}
}

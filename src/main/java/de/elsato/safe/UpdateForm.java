package de.elsato.safe;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import unnamed.StringUtil;
import unnamed.Translator;

/**
 * Displays an update message form for MobileKnox.
 * In case the user wants to update the application, 
 * the installation file is requested from the platform.
 */
public final class UpdateForm extends Form implements CommandListener {
	/**
	 * Reference to the main MIDlet.
	 */
	private Safe safe = null;

	/**
	 * OK command: in case the user wants to update, request the installation file.
	 */
	private Command okCommand = null;
	
	/**
	 * Cancel command: back to the main form.
	 */
	private Command cancelCommand = null;

	/**
	 * Constructor which sets the main MIDlet. This constructor sets the screen,
	 * illustrating that there is a new version available.
	 *
	 * @param safe reference to the main MIDlet
	 * @param version new available version of MobileKnox
	 */
	public UpdateForm(Safe safe, String version) {
		super("MobileKnox - " + Translator.getInstance().translate("Update"));
		
		// Constructor setup
		this.safe = safe;
		
		// Display available update message
		String message = StringUtil.replace(StringUtil.replace(StringUtil.replace(Translator.getInstance().translate("Currentlyisinstalled.Thelatestversionis.Doyouwanttoinstalltheupdate?"), "{0}", "MobileKnox"), "{1}", "2.12"), "{2}", version);
		this.append(new StringItem(Translator.getInstance().translate("Update"), message));		
		
		// Commands
		okCommand = new Command(Translator.getInstance().translate("Ok"), Command.OK, 1);
		cancelCommand = new Command(Translator.getInstance().translate("Cancel"), Command.CANCEL, 2);
		this.addCommand(okCommand);
		this.addCommand(cancelCommand);
		this.setCommandListener(this);
		this.setItemStateListener(new UpdateItemListener(this));
	}
	
	/**
	 * Command action. 
	 * In case the OK command is pressed (representing the case that the user decided to update), 
	 * the installation file is requested.
	 * In case the Cancel command is pressed, only return to the main form.
	 *
	 * @param cmd the command which is executed
	 * @param d source of the event
	 */
	public final void commandAction(Command cmd, Displayable d) {
		// Restart the automatic logout timer
		safe.getTimer().restart();
		
		// The timer is stopped so it cannot end the application while the platform takes the
		// request; where the MIDlet goes on running, it runs again.
		if (cmd == okCommand) {
			try {
				// Stop the automatic logout timer
				safe.getTimer().stop();
			
				// Request the installation file and end processing of the MIDlet
				boolean request = safe.platformRequest("http://www.app-updates.example/download/app.jad");
				if (request) safe.destroyApp(true);
				else safe.getTimer().restart();
			} catch (ConnectionNotFoundException cnfe) {
				// Display error message, that is impossible to do an update
				cnfe.printStackTrace();
				// On failure the user is pointed to the home page instead.
				safe.getTimer().restart();
				String message = StringUtil.replace(StringUtil.replace(Translator.getInstance().translate("Errorwhileupdating.Pleasevisittoupdatemanually."), "{0}", "MobileKnox"), "{1}", "http://www.app-home.example");
				Alert alert = new Alert("MobileKnox - " + Translator.getInstance().translate("Error"),
					message,
					null, AlertType.ERROR);
				alert.setTimeout(Alert.FOREVER);
				safe.showAlert(alert);
			}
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
	static Safe getSafe(UpdateForm form) {
		return form.safe;
	}
}

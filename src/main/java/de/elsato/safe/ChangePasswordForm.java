package de.elsato.safe;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import unnamed.ChangePasswordTask;
import unnamed.Translator;

/**
 * Displays a form in which the user can enter his current and new master password.
 * The form will then start a thread, changing the master password.
 */
public final class ChangePasswordForm extends Form implements CommandListener {
	/**
	 * Reference to the main MIDlet.
	 */
	Safe safe = null;
		
	/**
	 * Textfield for the current master password.
	 */
	private TextField currentPasswordField = null;
	
	/**
	 * Textfield for the new master password.
	 */
	private TextField newPasswordField = null;
	
	/**
	 * Textfield for verification of the new master password.
	 */
	private TextField verifyPasswordField = null;
	
	/**
	 * OK command: in case the master password of the safe
	 * should be changed, this command will be pressed.
	 */
	private Command okCommand = null;

	/**
	 * Cancel command: in case the user does not want
	 * to change the master password, this command can be pressed
	 * in order to return to the main form.
	 */
	private Command cancelCommand = null;


	/**
	 * Constructor which sets the main reference to the MIDlet.
	 * Furthermore it sets up the commands and listeners.
	 *
	 * @param safe reference to the main MIDlet
	 */
	public ChangePasswordForm(Safe safe) {
		super("MobileKnox - " + Translator.getInstance().translate("ChangeMasterPassword"));
		this.safe = safe;
		
		// Warning
		StringItem warning = new StringItem(Translator.getInstance().translate("Warning") + ":", Translator.getInstance().translate("Pleaseenteryourcurrentandnewmasterpasswordpleasedon'tforgetit!"));

		// Password fields
		this.currentPasswordField = new TextField(Translator.getInstance().translate("Currentmasterpassword") + ":", null, 1024, TextField.PASSWORD);
		// All three fields use PASSWORD so the input is masked. Each field holds up to 1024
		// characters.
		this.newPasswordField = new TextField(Translator.getInstance().translate("Newmasterpassword") + ":", null, 1024, TextField.PASSWORD);
		this.verifyPasswordField = new TextField(Translator.getInstance().translate("Verifynewmasterpassword") + ":", null, 1024, TextField.PASSWORD);

		// The warning is appended first so it appears above the password fields.
		this.append(warning);
		this.append(currentPasswordField);
		this.append(newPasswordField);
		this.append(verifyPasswordField);

		// Commands
		this.okCommand = new Command(Translator.getInstance().translate("Ok"), Command.OK, 1);
		this.cancelCommand = new Command(Translator.getInstance().translate("Cancel"), Command.CANCEL, 1);
		this.addCommand(this.okCommand);
		this.addCommand(this.cancelCommand);
		this.setCommandListener(this);
		this.setItemStateListener(new ChangePasswordItemListener(this));
	}

	/**
	 * This command executes the action which is necessary
	 * for the command pressed. It either starts a thread for the
	 * password changing process or returns to the main form.
	 *
	 * @param cmd the command which is executed
	 * @param d the Displayable
	 */
	public final void commandAction(Command cmd, Displayable d) {
		// Only item changes restart the logout timer here, because this method does not touch it.
		if (cmd == this.okCommand) {
			// No comparison is done here: the three raw strings and this form go to the task.
			ChangePasswordTask changepwd = new ChangePasswordTask(
				this.safe,
				this,
				this.currentPasswordField.getString(),
				this.newPasswordField.getString(),
				this.verifyPasswordField.getString());
			// The task becomes the current screen and runs on its own thread, so the UI thread
			// stays free during the change.
			this.safe.getDisplay().setCurrent(changepwd);
			Thread pwdthread = new Thread(changepwd);
			pwdthread.start();
		}
		if (cmd == this.cancelCommand) {
			this.safe.showMainForm();
		}
	}
}

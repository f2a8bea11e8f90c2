package de.elsato.safe;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class UpdateForm
extends Form
implements CommandListener {
	
	private Safe safe;
	
	private Command updateCommand;
	
	private Command cancelCommand;
	
	
	public UpdateForm(Safe k, String newVersion) {
		super("MobileKnox - Update");
		this.safe = k;
		StringItem info = new StringItem("Update", "Currently MobileKnox 1.10 is installed. The latest version is " + newVersion + ". Do you want to install the update?");
		this.append(info);
		updateCommand = new Command("Ok", Command.OK, 1);
		cancelCommand = new Command("Cancel", Command.CANCEL, 2);
		this.addCommand(updateCommand);
		this.addCommand(cancelCommand);
		this.setCommandListener(this);
		this.setItemStateListener(new UpdateInfoItemListener(this));
	}
	
	public final void commandAction(final Command command, final Displayable displayable) {
		safe.getTimer().restart();
        if (command.equals(updateCommand)) {
        	try {
        		safe.getTimer().stop();
        		boolean result = safe.platformRequest("http://www.updates.example/download/MobileKnox.jad");
        		if (result) {
        			safe.destroyApp(true);
        		}
        	} catch (ConnectionNotFoundException cnfe) {
        		cnfe.printStackTrace();
                Alert alert = new Alert("MobileKnox - Error", "Error while updating MobileKnox. Please visit http://www.product.example to update manually.", null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                safe.showAlert(alert);
        	}
        }
        if (command.equals(cancelCommand)) {
        	safe.refreshEntries();
        }		
	}

	static Safe getSafe(UpdateForm owner) {
		return owner.safe;
	}
	
}

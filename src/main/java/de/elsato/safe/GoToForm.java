/*
 * Builds a search form where the user types a prefix and jumps to the first entry that starts with
 * it. The Safe passed in is the only state the form shares. It supplies the auto-logout timer, the
 * display, the prefix lookup and the entry list. Every command restarts that timer first. Ok
 * either moves to the matching entry or shows a warning alert that stays until dismissed. Cancel
 * reloads the entry list.
 */
package de.elsato.safe;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
   * This class implements the goto form activities.
   *
   */
public final class GoToForm
extends Form 
implements CommandListener
{
	
	/**
	 * Set once in the constructor and used for every command and by getSafe.
	 */
	private Safe safe;
	
	private TextField prefixField;
	
	private Command okCommand;
	
	private Command cancelCommand;
	
	
	public GoToForm(Safe safe) {
		super("MobileKnox - Go-to");
		this.safe = safe;
		// Starts empty, takes any characters and accepts at most 10 of them.
		prefixField = new TextField("Go-to the first entry that starts with:", "", 10, TextField.ANY);
		this.append(prefixField);
		okCommand = new Command("Ok", Command.OK, 1);
		cancelCommand = new Command("Cancel", Command.CANCEL, 2);
		this.addCommand(okCommand);
		this.addCommand(cancelCommand);
		this.setCommandListener(this);
		// The item listener gets this form, so it can reach the Safe through getSafe.
		this.setItemStateListener(new GoToItemListener(this));
	}
	
	public final void commandAction(final Command command, final Displayable displayable) {
		// Any command counts as user activity, so the logout countdown starts over.
		safe.getTimer().restart();
        if (command.equals(okCommand)) {
        	// An empty prefix is handled first, so the lookup below never runs with an empty
        	// string.
        	if (prefixField.getString().length() == 0) {
                Alert alert3 = new Alert("MobileKnox - Warning", "No characters entered. Please retry.", null, AlertType.WARNING);
                alert3.setTimeout(Alert.FOREVER);
                safe.getDisplay().setCurrent(alert3);
        	}
            else if (safe.hasEntryStartingWith(prefixField.getString())) {
            	// hasEntryStartingWith is only a check; loadEntriesSelecting then shows the list
            	// with the first match selected.
            	safe.loadEntriesSelecting(prefixField.getString());
            } else if (prefixField.getString().length() > 0) {
                Alert alert3 = new Alert("MobileKnox - Warning", "No entry found that starts with " + prefixField.getString() + ". Please retry.", null, AlertType.WARNING);
                alert3.setTimeout(Alert.FOREVER);
                safe.getDisplay().setCurrent(alert3);
            }
        }
        // Cancel leaves the typed prefix unused and only refreshes the entries.
        if (command.equals(cancelCommand)) {
        	safe.refreshEntries();
        }
	}

	/**
	 * Static accessor that returns the form's Safe to same-package code holding a GoToForm.
	 */
	static Safe getSafe(GoToForm owner) {
		return owner.safe;
	}
	
}

package de.elsato.safe;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Lets the user choose between deleting all entries and pushing them; each choice opens its own
 * form.
 */
public final class ManageEntriesForm extends Form implements CommandListener {

    private Safe safe;
    private Command okCommand;
    private Command cancelCommand;
    private ChoiceGroup actionChoice;

    public ManageEntriesForm(Safe safe) {
        super("MobileKnox - Manage Entries");
        this.safe = safe;

        append(new StringItem(null, "What do you want to do?"));
        
        // Create choice with action to do with entries
        actionChoice = new ChoiceGroup(null, Choice.POPUP);
        actionChoice.append("Delete all entries", null);
        actionChoice.append("Push all entries to DesktopKnox", null);
        
        append(actionChoice);

        // Listener and commands
        okCommand = new Command("Ok", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 2);

        addCommand(okCommand);
        addCommand(cancelCommand);

        setCommandListener(this);
        setItemStateListener(new ItemStateRefresherU(this));
    }

    public void commandAction(Command command, Displayable displayable) {
        safe.getTimer().restart();
        if (command.equals(okCommand)) {
        	// Branches on the displayed text, so this string must match the label appended above;
        	// any other selection opens PushEntriesForm.
        	final String action = actionChoice.getString(actionChoice.getSelectedIndex());
            if (action.equals("Delete all entries")) {
            	final DeleteEntriesForm manageForm = new DeleteEntriesForm(safe);
            	safe.getDisplay().setCurrent(manageForm);
            } else {
            	final PushEntriesForm pushForm = new PushEntriesForm(safe);
            	safe.getDisplay().setCurrent(pushForm);
            }
        }
        // Cancel returns to the entry list without acting on the entries.
        if (command.equals(cancelCommand)) {
            safe.refreshEntries();
        }
    }

    /**
     * Static package accessor for listeners of this form.
     */
    static Safe getSafe(ManageEntriesForm manageEntriesForm) {
        return manageEntriesForm.safe;
    }
}

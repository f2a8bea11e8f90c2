/*
 * A confirmation form for erasing all entries. Ok shows a processing alert, calls
 * Safe.deleteDatabase and then Safe.refreshEntries. Cancel only calls refreshEntries. Both
 * commands restart the logout timer first.
 */
package de.elsato.safe;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class DeleteEntriesForm extends Form
        implements CommandListener
{

    private Safe safe;
    private Command okCommand;
    private Command cancelCommand;

    public DeleteEntriesForm(Safe safe)
    {
        super("MobileKnox - Delete All Entries");
        this.safe = safe;
        StringItem text = new StringItem("Attention", new String("Do you really want to delete all entries?\nBe very careful! If you proceed all data will be erased.\n"));
        append(text);
        okCommand = new Command("Ok", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 2);
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
        // Item changes here are handled by DeleteEntriesItemListener, which is given this form.
        setItemStateListener(new DeleteEntriesItemListener(this));
    }

    public final void commandAction(Command command, Displayable resultDisplayable)
    {
        // Restarted before either branch, so confirming or cancelling counts as user activity.
        safe.getTimer().restart();
        if(command.equals(okCommand))
        {
            Alert processing = new Alert("MobileKnox - Info", "Processing of data started. Please stand-by.", null, AlertType.INFO);
            // Integer.MAX_VALUE ms keeps the alert up while the deletion runs, until Safe changes
            // the screen.
            processing.setTimeout(Integer.MAX_VALUE);
            safe.showAlert(processing);
            // The deletion runs on the thread that delivered the command, and refreshEntries
            // follows only after it returns.
            safe.deleteDatabase();
            safe.refreshEntries();
        }
        if(command.equals(cancelCommand))
            safe.refreshEntries();
    }

    /**
     * Static accessor for package helpers such as DeleteEntriesItemListener.
     */
    static Safe getSafe(DeleteEntriesForm form)
    {
        return form.safe;
    }

}

/*
 * A confirmation form that, on Ok, shows a processing alert, calls Safe.touchAllEntries and then
 * Safe.refreshEntries. Cancel only calls refreshEntries. Both commands restart the logout timer
 * first.
 */
package de.elsato.safe;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class PushEntriesForm extends Form implements CommandListener
{

    private Safe safe;

    private Command okCommand;

    private Command cancelCommand;

    public PushEntriesForm(Safe safe)
    {
        super("MobileKnox - Push All Entries");
        this.safe = safe;
        StringItem text = new StringItem("Attention", new String("Do you really want to push all entries to DesktopKnox the next time you synchronize?\n"));
        append(text);
        okCommand = new Command("Ok", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 2);
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
        setItemStateListener(new PushEntriesItemListener(this));
    }

    public final void commandAction(Command command, Displayable resultDisplayable)
    {
        // Restarted before either branch, so any command counts as user activity.
        safe.getTimer().restart();
        if(command.equals(okCommand))
        {
            Alert processing = new Alert("MobileKnox - Info", "Processing of data started. Please stand-by.", null, AlertType.INFO);
            // Integer.MAX_VALUE ms keeps the alert up until Safe replaces it after touchAllEntries
            // returns.
            processing.setTimeout(Integer.MAX_VALUE);
            safe.showAlert(processing);
            // Runs on the thread that delivered the command. The refresh follows only after it
            // returns.
            safe.touchAllEntries();
            safe.refreshEntries();
        }
        if(command.equals(cancelCommand))
            safe.refreshEntries();
    }

    /**
     * Static accessor that PushEntriesItemListener uses to reach the Safe.
     */
    static Safe getSafe(PushEntriesForm form)
    {
        return form.safe;
    }

}

package de.elsato.safe;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Shows instructions before synchronizing; DesktopKnox must already be waiting when Ok is chosen.
 */
public final class SyncForm extends Form implements CommandListener {
    private Safe safe;
    private Command okCommand;
    private Command cancelCommand;

    public SyncForm(Safe safe) {
        super("MobileKnox - Synchronization");
        this.safe = safe;

        // Instructions shown before synchronizing
        String info = new String("Please make sure that the IP address of DesktopKnox is correctly configured in the settings. " + "Please click on \"Synchronize\" at DesktopKnox before you proceed.\n");
        append(new StringItem("Synchronization", info));

      // Listener and commands
        okCommand = new Command("Ok", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 2);
        
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
        setItemStateListener(new SyncItemListener(this));
    }

    public void commandAction(Command command, Displayable displayable) {
        safe.getTimer().restart();
        if (command.equals(okCommand)) {
        	// Synchronization runs on its own thread so this callback returns at once; each Ok
        	// press starts a further thread.
        	final SyncThread syncThread = new SyncThread(safe);
            syncThread.start();
        }
        // Cancel returns to the entry list without starting synchronization.
        if (command.equals(cancelCommand)) {
            safe.refreshEntries();
        }
    }

    /**
     * Static package accessor for SyncItemListener.
     */
    static Safe getSafe(SyncForm syncForm) {
        return syncForm.safe;
    }
}

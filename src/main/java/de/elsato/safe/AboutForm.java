package de.elsato.safe;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Shows product and platform information; the text is built once in the constructor, so unlock or
 * platform changes only appear in a newly created form.
 */
public final class AboutForm extends Form implements CommandListener{

    private Safe safe;
    private Command okCommand;

    public AboutForm(Safe safe) {
        super("MobileKnox - About");
        this.safe = safe;
        String about = new String("\n");
        // If KeyManager is not unlocked display trial mode notice
        if (KeyManager.getInstance().isUnlocked()==false) {
            about = about + "This is a trail version that supports only 3 entries.\n\n";
        }
        about = about + "This device ";
        // If FileConnection API and XML API is supported JSR75 and JSR172 are mentioned
        if (PlatformSupport.getInstance().isFileApiSupported()&&PlatformSupport.getInstance().isXmlSupported()) {
            about = about + "supports JSR75 (import and export) and JSR172 (synchronization).\n\n";
        }
        // If FileConnection API is supported but XML API is not, JSR172 is mentioned as unsupported
        if (PlatformSupport.getInstance().isFileApiSupported()&&!PlatformSupport.getInstance().isXmlSupported()) {
            about = about + "supports JSR75 (import and export) but does not support JSR172 (synchronization).\n\n";
        }
        // If XML API is supported but FileConnection API is not, JSR75 is mentioned as unsupported
        if (!PlatformSupport.getInstance().isFileApiSupported()&&PlatformSupport.getInstance().isXmlSupported()) {
            about = about + "supports JSR172 (synchronization) but does not support JSR75 (import and export).\n\n";
        }
        // If FileConnection and XML are not supported both APIs are mentioned
        if (!PlatformSupport.getInstance().isFileApiSupported()&&!PlatformSupport.getInstance().isXmlSupported()) {
            about = about + "does not support JSR172 (synchronization) and JSR75 (import and export).\n\n";
        }
        // Standard information about product
        about = about + "Please visit http://www.vault.example for more information.\n\n" +
                            "Exclusively distributed worldwide by\nSample Distribution\nmail@vault.example\n\n" +
                            "Technical realisation by\nSample Development\nsupport@vault.example";

        // The label carries the version shown to the user; it must agree with the version compared
        // in CheckUpdatesForm.
        append(new StringItem("MobileKnox 2.12", about));

        // Listener and commands
        okCommand = new Command("Ok", Command.OK, 1);
        addCommand(okCommand);

        setCommandListener(this);
    }

    /**
     * Any command, not only Ok, restarts the logout timer and returns to the entry list.
     */
    public void commandAction(Command command, Displayable displayable) {
        safe.getTimer().restart();
        safe.refreshEntries();
    }
}

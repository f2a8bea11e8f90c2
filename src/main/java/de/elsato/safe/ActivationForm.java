/*
 * A form that takes a serial key and hands it to KeyManager.unlock. On success it has Safe load
 * its entries and then show an info alert. A rejected key, a record store or I/O failure, or any
 * other exception from the check shows an error alert that stays up until it is dismissed. Cancel
 * goes back through Safe.refreshEntries. Every command first restarts the safe's logout timer.
 */
package de.elsato.safe;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

public final class ActivationForm extends Form implements CommandListener
{

    private Safe safe;

    /**
     * Shared instance taken from KeyManager.getInstance, not created per form.
     */
    private KeyManager validator;

    private TextField keyField;

    private Command okCommand;

    private Command cancelCommand;

    public ActivationForm(Safe safe)
    {
        super("MobileKnox - Activate");
        this.safe = safe;
        validator = KeyManager.getInstance();
        // Input is capped at 22 characters, and TextField.ANY lets any character through.
        keyField = new TextField("After buying a license from http://www.vendor.example you will receive an email containing the serial key required to activate MobileKnox. Please enter this key here:", "", 22, TextField.ANY);
        append(keyField);
        okCommand = new Command("Ok", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 2);
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
        setItemStateListener(new ActivationItemListener(this));
    }

    public final void commandAction(Command c, Displayable d)
    {
        // The restart comes before the command is handled, so pressing Ok or Cancel counts as
        // activity even when the key check then fails.
        safe.getTimer().restart();
        if(c.equals(okCommand))
        {
            try
            {
                if(validator.unlock(keyField.getString()))
                {
                    Alert status = new Alert("MobileKnox - Info", "MobileKnox is successfully actived. Thank you for choosing MobileKnox and DesktopKnox.", null, AlertType.INFO);
                    status.setTimeout(6000);
                    // Entries are loaded before the success alert is passed to Safe.showAlert.
                    safe.loadEntries();
                    safe.showAlert(status);
                }
                else
                {
                    Alert status = new Alert("MobileKnox - Error", "Key is not valid. Please retry.", null, AlertType.ERROR);
                    // Alert.FOREVER keeps the error up until the user dismisses it. Showing an
                    // Alert through Display.setCurrent then returns to the current screen, this
                    // form, so the key can be retyped.
                    status.setTimeout(Alert.FOREVER);
                    safe.getDisplay().setCurrent(status);
                }
            }
            catch(RecordStoreException e)
            {
                Alert status = new Alert("MobileKnox - Error", "Problem with opening the recordstore. " + e.getMessage() + "...", null, AlertType.ERROR);
                status.setTimeout(Alert.FOREVER);
                safe.getDisplay().setCurrent(status);
            }
            catch(IOException e)
            {
                Alert status = new Alert("MobileKnox - Error", "Problem with writing data into the recordstore. " + e.getMessage() + "...", null, AlertType.ERROR);
                status.setTimeout(Alert.FOREVER);
                safe.getDisplay().setCurrent(status);
            }
            catch(Exception e)
            {
                // Any exception other than the two above, from unlock or loadEntries, gets the
                // same message as a rejected key.
                Alert status = new Alert("MobileKnox - Error", "Key is not valid. Please retry.", null, AlertType.ERROR);
                status.setTimeout(Alert.FOREVER);
                safe.getDisplay().setCurrent(status);
            }
        }
        // This is a separate check rather than an else, which works because a command matches at
        // most one of the two fields.
        if(c.equals(cancelCommand))
            safe.refreshEntries();
    }

    /**
     * Static accessor that lets helper classes in this package, such as the item listener, reach
     * this form's Safe.
     */
    static Safe getSafe(ActivationForm form)
    {
        return form.safe;
    }

}

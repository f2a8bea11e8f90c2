package de.elsato.safe;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

/**
 * Edits settings through one multiple-choice group whose indexes depend on platform support.
 */
public final class SettingsForm extends Form implements CommandListener {

    private Safe safe;
    private SettingsStore settings;
    private PlatformSupport capabilities;
    private ChoiceGroup optionChoice;
    private TextField ipField;
    private Command okCommand;
    private Command cancelCommand;

    public SettingsForm(Safe safe) {
        super("MobileKnox - Settings");
        this.safe = safe;
        settings = SettingsStore.getInstance();
        capabilities = PlatformSupport.getInstance();

        // Select settings
        optionChoice = new ChoiceGroup("Enable:", Choice.MULTIPLE);
        
        optionChoice.append("Automatic logout", null);
        optionChoice.append("Go-to", null);
        optionChoice.append("Change master password", null);
        optionChoice.append("Manage entries", null);
        optionChoice.append("Check for updates", null);

        // Only with file api the import/export options are settable
        if (capabilities.isFileApiSupported()) {
            optionChoice.append("Import/Export", null);
        }
        optionChoice.append("Statistics", null);
        if (capabilities.isXmlSupported()) {
        	optionChoice.append("Synchronization", null);
        }
        // optionId walks the indexes in append order; each line pairs the label at that index with
        // the getter on that line, e.g. index 1 ("Go-to") shows isPushOnSync.
        int optionId = 0;
        optionChoice.setSelectedIndex(optionId++, settings.isAutoLogout());
        optionChoice.setSelectedIndex(optionId++, settings.isPushOnSync());
        optionChoice.setSelectedIndex(optionId++, settings.isDebugMode());
        optionChoice.setSelectedIndex(optionId++, settings.isLockOnExit());
        optionChoice.setSelectedIndex(optionId++, settings.isShowHints());
        // The import/export option only exists with the file api
        if (capabilities.isFileApiSupported()) {
            optionChoice.setSelectedIndex(optionId++, settings.isSortByName());
        }
        optionChoice.setSelectedIndex(optionId++, settings.isCompactView());
        if (capabilities.isXmlSupported()) {
        	// Last option, so the index is not advanced.
        	optionChoice.setSelectedIndex(optionId, settings.isConfirmDelete());
        }
        append(optionChoice);
        
        // IP address field only available with compatible APIs
        if (capabilities.isXmlSupported()) {
        	ipField = new TextField("IP address of DesktopKnox:", 
            settings.getSerialKey(), 256, TextField.ANY);
        	append(ipField);
        }
        
        // Listener and commands
        okCommand = new Command("Ok", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 2);
        
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
        setItemStateListener(new SettingsItemListener2(this));
    }

    public void commandAction(Command command, Displayable displayable) {
        safe.getTimer().restart();
        if (command.equals(okCommand)) {
            try {
            	// Same index walk as the constructor; both must stay in step.
            	int optionId = 0;
                settings.setAutoLogout(optionChoice.isSelected(optionId++));
                settings.setPushOnSync(optionChoice.isSelected(optionId++));
                settings.setDebugMode(optionChoice.isSelected(optionId++));
                settings.setLockOnExit(optionChoice.isSelected(optionId++));
                settings.setShowHints(optionChoice.isSelected(optionId++));
                if (capabilities.isFileApiSupported()) {
                    settings.setSortByName(optionChoice.isSelected(optionId++));
                }
                settings.setCompactView(optionChoice.isSelected(optionId++));
                if (capabilities.isXmlSupported()) {
                	settings.setConfirmDelete(optionChoice.isSelected(optionId));
                }
                if (capabilities.isXmlSupported()) {
                	// Stored through setSerialKey, the same value the field was loaded from.
                	settings.setSerialKey(ipField.getString());
                }
                // Reached only when every setter succeeded; on an exception the alert returns to
                // this form.
                safe.refreshEntries();
            } catch (RecordStoreException rse1) {
                final Alert alert = new Alert("MobileKnox - Error", "Problem with opening the recordstore. " + rse1.getMessage() + "...",
                    null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                safe.getDisplay().setCurrent(alert);
            } catch (IOException ioe2) {
                final Alert alert = new Alert("MobileKnox - Error", "Problem with writing data into the recordstore. " + ioe2.getMessage() + "...",
                    null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                safe.getDisplay().setCurrent(alert);
            }
        }
        if (command.equals(cancelCommand)) {
            safe.refreshEntries();
        }
    }

    static Safe getSafe(SettingsForm settingsForm) {
        return settingsForm.safe;
    }
}

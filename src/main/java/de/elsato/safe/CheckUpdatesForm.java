/*
 * Asks the user whether to check for updates. On OK, a background thread shows a stand-by alert
 * and fetches a version text with HTTP GET. It compares the trimmed text with "2.12": a match
 * shows an info alert, other text opens UpdateForm, and a non-200 reply or an IOException shows an
 * error alert. Cancel returns to the entry list through refreshEntries. Each command first
 * restarts the auto-logout timer, and the static getSafe lets CheckUpdatesItemListener reach the
 * safe.
 */
package de.elsato.safe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class CheckUpdatesForm extends Form implements CommandListener {

    private Safe safe;
    private Command okCommand;
    private Command cancelCommand;


    public CheckUpdatesForm(Safe safe) {
        super("MobileKnox - Update");
        this.safe = safe;

        // Question shown to the user
        append(new StringItem("Update", "Do you want to check for updates?"));
        
        // Listener and commands
        okCommand = new Command("Ok", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 2);
        
        addCommand(okCommand);
        addCommand(cancelCommand);
        
        setCommandListener(this);
        // Item changes are handled by a separate listener that receives this form.
        setItemStateListener(new CheckUpdatesItemListener(this));
    }

    public void commandAction(Command command, Displayable displayable) {
        // Runs before the command is examined, so OK and Cancel both count as activity.
        safe.getTimer().restart();
        if (command.equals(okCommand)) {
            // The check runs on its own thread, so the stand-by alert shows while it waits.
            new Thread() {
                public void run() {
                    HttpConnection connection = null;
                    InputStream input = null;
                    try {
                        final Alert alert = new Alert("MobileKnox - Info", "Processing of data started. Please stand-by.", null, AlertType.INFO);
                        // An effectively endless timeout keeps the stand-by alert up until the
                        // thread replaces it with a result alert or the update form.
                        alert.setTimeout(Integer.MAX_VALUE);
                
                        safe.getDisplay().setCurrent(alert);

                        connection = (HttpConnection) Connector.open("http://updates.vault.example/version.txt");
                        connection.setRequestMethod(HttpConnection.GET);
                        connection.setRequestProperty("Content-Type", "//text plain");
                        connection.setRequestProperty("Connection", "close");


                        // The body is only read on HTTP 200; any other code goes straight to the
                        // error alert with no stream opened.
                        if (connection.getResponseCode()==HttpConnection.HTTP_OK) {
                            input = connection.openInputStream();
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            int c = -1;
                                // Copies byte by byte until end of stream, so the body length
                                // needs no header.
                                while ( (c = input.read()) != -1) {
                                    baos.write(c);
                             }

                            // Decoded as UTF-8 and then trimmed, so a reply of "2.12\r\n" compares
                            // as "2.12".
                            String version = new String(baos.toByteArray(), "utf-8");
                            // Correct the cr/lf around the version
                            version = version.trim();
                            baos.close();

                            // Exact string equality decides: "2.13", "2.1" or any other text,
                            // older or newer, opens the update form.
                            if (version.equals("2.12")) {
                            	final Alert latest = new Alert("MobileKnox - Info", "The latest version of MobileKnox is installed.", null, AlertType.INFO);
                            	latest.setTimeout(6000);
                                safe.showAlert(latest);
                            } else {
                            	// UpdateForm receives the server's trimmed version text for
                            	// display.
                            	final UpdateForm updateForm = new UpdateForm(safe, version);
                            	safe.getDisplay().setCurrent(updateForm);
                            }
                        } else {
                        	final Alert error = new Alert("MobileKnox - Error", "Error while accessing version information.", null, AlertType.ERROR);
                        	error.setTimeout(Alert.FOREVER);
                            safe.showAlert(error);
                        }
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        System.out.println(ioe.getMessage());
                        final Alert alert = new Alert("MobileKnox - Error", "Error while accessing version information. " + ioe.getMessage() + "...", null, AlertType.ERROR);
                        alert.setTimeout(Alert.FOREVER);
                        safe.showAlert(alert);
                    } finally {
                        // Runs on success and on failure, closing the stream before the
                        // connection; a failure while closing is only printed.
                        try {
                            if (input != null) input.close();
                            if (connection != null) connection.close();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                }
            }.start();
        }
        // Checked independently of the OK branch; Cancel performs no network access.
        if (command.equals(cancelCommand)) {
            safe.refreshEntries();
        }
    }

    /**
     * Static accessor used by the item listener to restart the safe's timer.
     */
    static Safe getSafe(CheckUpdatesForm updateForm) {
        return updateForm.safe;
    }
}

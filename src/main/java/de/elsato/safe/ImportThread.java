package de.elsato.safe;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

import unnamed.CatalogParser;
import unnamed.SafeElement;
import unnamed.SyncException;

public final class ImportThread extends Thread
{
    /**
     * Used for the two warnings and the processing alert. The final info and error alerts go
     * through safe.showAlert instead.
     */
    private Display display;
    private Safe safe;
    private String fileName;

    public ImportThread(Display display, Safe safe, String fileName)
    {
        this.display = display;
        this.safe = safe;
        this.fileName = fileName;
    }

    public final void run()
    {
        FileConnection fileConnection = null;
        InputStream inputStream = null;
        try
        {
            // Opening can throw SecurityException if file access is denied, which the matching
            // catch below handles.
            fileConnection = (FileConnection)Connector.open("file:///" + fileName);
            // A missing or unreadable file shows a warning and returns before any parsing; the
            // connection is closed at the end in any case.
            if(!fileConnection.exists())
            {
                Alert errorAlert = new Alert("MobileKnox - Warning", "File does not exist. Please select another filename and retry.", null, AlertType.WARNING);
                errorAlert.setTimeout(Alert.FOREVER);
                display.setCurrent(errorAlert);
                return;
            }
            if(!fileConnection.canRead())
            {
                Alert errorAlert = new Alert("MobileKnox - Warning", "File is not readable. Please select another filename and retry.", null, AlertType.WARNING);
                errorAlert.setTimeout(Alert.FOREVER);
                display.setCurrent(errorAlert);
                return;
            }
            Alert processing = new Alert("MobileKnox - Info", "Processing of data started. Please stand-by.", null, AlertType.INFO);
            // Integer.MAX_VALUE ms, about 24.8 days, keeps the processing alert up until the result
            // alert replaces it.
            processing.setTimeout(Integer.MAX_VALUE);
            display.setCurrent(processing);
            // The whole file is parsed before any entry is added. A SyncException therefore
            // leaves the safe's entries unchanged.
            inputStream = fileConnection.openInputStream();
            // The parser can throw IOException while reading or SyncException on bad content, and
            // each gets its own alert below.
            Vector entryRecords = CatalogParser.parseStream(inputStream);
            for(int i = 0; i < entryRecords.size(); i++)
            {
                SafeElement entryRecord = (SafeElement)entryRecords.elementAt(i);
                // The time is read again for each entry, so entries imported in the same run can
                // differ by a few milliseconds.
                entryRecord.setTimestamp(System.currentTimeMillis());
                safe.addEntry(entryRecord);
            }
            // The connection is closed before the entries are reloaded. The finally block then
            // calls close on it again.
            fileConnection.close();
            // Reloading happens once after all entries are added, not after each addEntry.
            safe.loadEntries();
            Alert infoAlert = new Alert("MobileKnox - Info", "Import completed.", null, AlertType.INFO);
            infoAlert.setTimeout(Alert.FOREVER);
            safe.showAlert(infoAlert);
        }
        catch(IOException e)
        {
            // The stack trace and message go to the console in addition to the alert.
            e.printStackTrace();
            System.out.println(e.getMessage());
            Alert errorAlert = new Alert("MobileKnox - Error", "Error while accessing the file. Import is not completed. " + e.getMessage() + "...", null, AlertType.ERROR);
            errorAlert.setTimeout(Alert.FOREVER);
            safe.showAlert(errorAlert);
        }
        catch(SecurityException e)
        {
            System.out.println(e.getMessage());
            Alert errorAlert = new Alert("MobileKnox - Error", "Error caused by security breach. " + e.getMessage() + "...", null, AlertType.ERROR);
            errorAlert.setTimeout(Alert.FOREVER);
            safe.showAlert(errorAlert);
        }
        catch(SyncException e)
        {
            e.printStackTrace();
            System.out.println(e.getMessage());
            Alert errorAlert = new Alert("MobileKnox - Error", "Error while parsing the file. Import is not completed. " + e.getMessage() + "...", null, AlertType.ERROR);
            errorAlert.setTimeout(Alert.FOREVER);
            safe.showAlert(errorAlert);
        }
        catch(IllegalStateException e)
        {
            e.printStackTrace();
            System.out.println(e.getMessage());
            Alert errorAlert = new Alert("MobileKnox - Error", "Error while accessing the file system. Export is not completed. " + e.getMessage() + "...", null, AlertType.ERROR);
            errorAlert.setTimeout(Alert.FOREVER);
            safe.showAlert(errorAlert);
        }
        finally
        {
            // Runs after the early returns for a missing or unreadable file as well. An
            // IOException from closing is only printed.
            try
            {
                // inputStream is still null if the failure happened before openInputStream.
                if(inputStream != null)
                    inputStream.close();
                if(fileConnection != null)
                    fileConnection.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}

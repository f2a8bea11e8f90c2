/*
 * Exports every record of the "safe" record store to a new file on its own thread. It opens the
 * file connection, stops with a warning if the file exists, then shows a stand-by alert and
 * creates the file. Next it opens an output stream wrapped in unnamed.SafeCatalogWriter and calls
 * start. Each record is decoded into a SafeElement and added, and then the store is closed and end
 * is called. Each exception type gets its own error alert, and the finally block closes whatever
 * is still open.
 */
package de.elsato.safe;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ExportThread extends Thread {

    private Safe safe;
    private String fileName;

    public ExportThread(Safe safe, String fileName) {
        this.safe = safe;
        this.fileName = fileName;

    }

    public void run() {
        FileConnection fc = null;
        OutputStream out = null;
        RecordStore rs = null;
        try {
            fc = (FileConnection) Connector.open("file:///" + fileName);
            // An existing file is never overwritten; the user must choose another name. What is
            // open is closed at the end in any case.
            if (fc.exists()) {
                final Alert exists = new Alert("MobileKnox - Warning", "File exists. Please select another filename and retry.", null, AlertType.WARNING);
                exists.setTimeout(Alert.FOREVER);
                // The warning goes straight to the display instead of through showAlert; the
                // return still runs the finally block, which closes fc.
                safe.getDisplay().setCurrent(exists);
                return;
            }

            final Alert alert = new Alert("MobileKnox - Info", "Processing of data started. Please stand-by.", null, AlertType.INFO);
            alert.setTimeout(Integer.MAX_VALUE);
            
            safe.getDisplay().setCurrent(alert);
            // Creation happens only after the existence check, so no existing file is truncated.
            fc.create();

            out = fc.openOutputStream();
            unnamed.SafeCatalogWriter writer = new unnamed.SafeCatalogWriter(out);

            writer.start();

            // Passing true creates the store if it is missing; an empty store yields a file with
            // only the writer's start and end output.
            rs = RecordStore.openRecordStore("safe", true);
            // With no filter or comparator, every record is visited, in no guaranteed order.
            final RecordEnumeration re = rs.enumerateRecords(null, null, false);

            while (re.hasNextElement()) {
                int id = re.nextRecordId();
                final ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(id));
                final DataInputStream dis = new DataInputStream(bais);
                // Field order must match the stored record layout: three UTF strings, three longs, a
                // boolean; the record id is passed along with them.
                writer.add(new unnamed.SafeElement(dis.readUTF(), dis.readUTF(), dis.readUTF(), dis.readLong(), dis.readLong(),
                        dis.readLong(), dis.readBoolean(), id));
            }
            rs.closeRecordStore();
            // Clearing rs keeps the finally block from closing the store a second time.
            rs = null;

            // Called after the last add, so the writer finishes its output before the file is
            // closed.
            writer.end();
            fc.close();
            
            final Alert completed = new Alert("MobileKnox - Info", "Export completed.", null, AlertType.INFO);
            completed.setTimeout(Alert.FOREVER);
            safe.showAlert(completed);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            System.out.println(ioe.getMessage());
            final Alert alert = new Alert("MobileKnox - Error", "Error while accessing the file. Export is not completed. " + ioe.getMessage() +
                "...", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            safe.showAlert(alert);
        } catch (SecurityException se) {
            se.printStackTrace();
            System.out.println(se.getMessage());
            final Alert alert = new Alert("MobileKnox - Error", "Error caused by security breach. Export is not completed. " + se.getMessage() +
                "...", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            safe.showAlert(alert);
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
            System.out.println(rse.getMessage());
            final Alert alert = new Alert("MobileKnox - Error", "Error while accessing the recordstore. Export is not completed. " +
               rse.getMessage() + "...", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            safe.showAlert(alert);
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
            System.out.println(ise.getMessage());
            final Alert alert = new Alert("MobileKnox - Error", "Error while accessing the file system. Export is not completed. " + ise.getMessage() +
            "...", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            safe.showAlert(alert);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
            final Alert alert = new Alert("MobileKnox - Error", "Unhandled exception: " + e.getMessage(), null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            safe.showAlert(alert);
        } finally {
            // Closes in reverse order of opening; close failures are only printed and never reach
            // the user.
            try {
                if (rs != null) rs.closeRecordStore();
                if (out != null) out.close();
                if (fc != null) fc.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

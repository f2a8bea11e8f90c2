/*
 * Runs a two-way synchronization of the local record store with a remote sync service through a
 * SOAP stub. The timer is stopped for the whole run and restarted in the finally block. Once the
 * password hash authenticates, local entries are pushed in three phases (new, changed, deleted),
 * each in batches of at most five. New, changed and deleted entries are then pulled from the
 * service until each fetch returns an empty catalog. The entries are reloaded and an alert reports
 * the outcome, with a separate error alert for each failure type.
 */
package unnamed;

import de.elsato.safe.Safe;
import de.elsato.safe.SafeTask;
import de.elsato.safe.SettingsStore;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.xml.rpc.JAXRPCException;

public final class ServerSyncTask extends SafeTask {

	public ServerSyncTask(Safe pSafe) {
		super(pSafe);
	}
	
	public final void run() {
		try {
			// The timer stays stopped for the entire sync; the finally block restarts it on every
			// exit path, including runtime exceptions that no catch handles.
			safe.getTimer().stop();
			SettingsStore settings = SettingsStore.getInstance();
		    SyncStub synchronization = new SyncStub();
		    if (settings.getSyncMode().equals("ServerSync")) {	    	
		    	// The password hash serves as the account identity: it selects the relay port here
		    	// and is sent to authenticate below.
		    	String uniqueID = safe.getPasswordHash();
		    	// the port is derived from the first four hex digits of the id and is always odd
		    	int syncPort = (20000 + (Integer.parseInt(uniqueID.substring(0, 4), 16) % 2600));
		    	// Example: prefix 1a2b is 6699, and 6699 % 2600 = 1499, so port 21499 is kept;
		    	// prefix 0010 gives 20016, which is decremented to 20015. The resulting range is
		    	// 19999 to 22599. A hash shorter than four characters, or one with a non-hex
		    	// prefix, throws an unchecked exception that none of the catches handle.
		    	if ((syncPort % 2) == 0) {
		    		syncPort--;		    		
		    	}
		    	synchronization._setProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY,
		    			"http://relay.example:" + syncPort + "/services/");		    			
		    } else {		    	
		    	// Any other sync mode talks directly to the configured server address on port
		    	// 8080.
		    	synchronization._setProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY,
		    			"http://" + settings.getServerAddress() + ":8080/services/");
		    }
		    // A false result means the server rejected this hash, so nothing is uploaded or
		    // fetched and a warning alert is shown instead.
		    if (synchronization.authenticate(safe.getPasswordHash()) == true) {
		    	boolean everythingIsSynced = false;
		    	// upload new entries to desktop sync database
		    	while (everythingIsSynced == false) {
		    		// Each pass rescans the whole store. Any new record clears the flag, even one
		    		// beyond the batch of five, so another pass follows. The loop ends only after
		    		// a pass finds no new record, and that final pass still uploads an empty
		    		// catalog.
		    		everythingIsSynced = true;
		    		// get new entries from local database
		    		RecordStore rs = RecordStore.openRecordStore("safe", true, RecordStore.AUTHMODE_PRIVATE, true);
		    		RecordEnumeration re = rs.enumerateRecords(null, null, false);
		    		// put new entries into vector
		    		Vector newEntries = new Vector();		    		
		    		while (re.hasNextElement()) {
		    			final int nextID = re.nextRecordId();
		    			byte[] input = rs.getRecord(nextID);					
		    			ByteArrayInputStream bais = new ByteArrayInputStream(input);
		    			DataInputStream dis = new DataInputStream(bais);
		    			// Record layout: three UTF strings for category, title and content, three
		    			// longs for created, lastModified and lastSynchronized, then the removed
		    			// flag. Reading in any other order would misassign fields.
		    			SafeElement se = new SafeElement(
		    					dis.readUTF(),
		    					dis.readUTF(),
		    					dis.readUTF(),
		    					dis.readLong(),
		    					dis.readLong(),
		    					dis.readLong(),
		    					dis.readBoolean(),
		    					nextID);	
		    			if (se.isNew() == true) {
		    				everythingIsSynced = false;
		    				// At most five entries go into one catalog, which bounds each upload.
		    				if (newEntries.size() < 5) {
		    					newEntries.addElement(se);	
		    				}
		    			}
		    			dis.close();
		    			bais.close();
		    		}	    		
		    		re.destroy();
		    		// The store is closed before the upload, so no handle is held across the
		    		// network call.
		    		rs.closeRecordStore();
		    		// build catalog file
		    		SafeCatalogWriter catalogWriter = new SafeCatalogWriter();
		    		catalogWriter.start();
		    		for (int i = 0; i < newEntries.size(); i++) {
		    			catalogWriter.add((SafeElement)newEntries.elementAt(i));
		    		}
		    		catalogWriter.end();		    				    		
		    		// upload catalog file
		    		synchronization.uploadNew(catalogWriter.toString());		    		
		    		// Entries are marked synchronized only after uploadNew returns. If it throws,
		    		// none of the batch is marked and those entries stay new for the next run.
		    		while (!newEntries.isEmpty()) {	
		    			SafeElement se = (SafeElement)newEntries.firstElement();
		    			newEntries.removeElementAt(0);
		    			// mark elements as synchronized once the desktop has them
		    			safe.markSynchronized(se.getId());
		    		}
		    	}
		    	everythingIsSynced = false;
		    	// upload changed entries to desktop sync database
		    	while (everythingIsSynced == false) {
		    		everythingIsSynced = true;		    		
		    		// get changed entries from local database
		    		RecordStore rs = RecordStore.openRecordStore("safe", true, RecordStore.AUTHMODE_PRIVATE, true);
		    		RecordEnumeration re = rs.enumerateRecords(null, null, false);
		    		// put changed entries into vector
		    		Vector changedEntries = new Vector();
		    		while (re.hasNextElement()) {
		    			final int nextID = re.nextRecordId();
		    			byte[] input = rs.getRecord(nextID);					
		    			ByteArrayInputStream bais = new ByteArrayInputStream(input);
		    			DataInputStream dis = new DataInputStream(bais);
		    			SafeElement se = new SafeElement(
		    					dis.readUTF(),		    					
		    					dis.readUTF(),
		    					dis.readUTF(),
		    					dis.readLong(),
		    					dis.readLong(),
		    					dis.readLong(),
		    					dis.readBoolean(),
		    					nextID);	
		    			// Changed means synchronized at least once, modified since then, and not
		    			// removed.
		    			if ((se.getSynced() < se.getModified()) && (se.getSynced() != 0) && (se.isRemoved() == false)) {
		    				everythingIsSynced = false;
		    				if (changedEntries.size() < 5) {
		    					changedEntries.addElement(se);	
		    				}		    				
		    			}
		    			dis.close();
		    			bais.close();
		    		}	    		
		    		re.destroy();
		    		rs.closeRecordStore();
		    		// build catalog file
		    		SafeCatalogWriter catalogWriter = new SafeCatalogWriter();
		    		catalogWriter.start();
		    		for (int i = 0; i < changedEntries.size(); i++) {
		    			SafeElement se = (SafeElement)changedEntries.elementAt(i);
		    			// mark element as changed (here only neccessary for modifying "LastSynchronized")
		    			se.setModified(System.currentTimeMillis());
		    			catalogWriter.add(se);
		    		}
		    		catalogWriter.end();
		    		// upload catalog file
		    		synchronization.uploadUpdated(catalogWriter.toString());
		    		// stored only once the desktop has them
		    		while (!changedEntries.isEmpty()) {	
		    			SafeElement se = (SafeElement)changedEntries.firstElement();
		    			changedEntries.removeElementAt(0);
		    			// The element carries the modification time set above, so it is written
		    			// back before being marked synchronized.
		    			safe.updateElement(se);		    			
		    			// mark element as synchronized
		    			safe.markSynchronized(se.getId());
		    		}
		    	}
		    	everythingIsSynced = false;
		    	// upload deleted entries to desktop sync database
		    	while (everythingIsSynced == false) {
		    		everythingIsSynced = true;		    		
		    		// get deleted entries from local database
		    		RecordStore rs = RecordStore.openRecordStore("safe", true, RecordStore.AUTHMODE_PRIVATE, true);
		    		RecordEnumeration re = rs.enumerateRecords(null, null, false);
		    		// put deleted entries into vector
		    		Vector deletedEntries = new Vector();
		    		while (re.hasNextElement()) {
		    			final int nextID = re.nextRecordId();
		    			byte[] input = rs.getRecord(nextID);					
		    			ByteArrayInputStream bais = new ByteArrayInputStream(input);
		    			DataInputStream dis = new DataInputStream(bais);
		    			SafeElement se = new SafeElement(
		    					dis.readUTF(),		    					
		    					dis.readUTF(),
		    					dis.readUTF(),
		    					dis.readLong(),
		    					dis.readLong(),
		    					dis.readLong(),
		    					dis.readBoolean(),
		    					nextID);
		    			// Deleted entries are those already synchronized once, modified since and
		    			// flagged removed. Entries removed before their first sync have
		    			// lastSynchronized 0 and are skipped.
		    			if ((se.getSynced() < se.getModified()) && (se.getSynced() != 0) && (se.isRemoved() == true)) {
		    				everythingIsSynced = false;
		    				if (deletedEntries.size() < 5) {
		    					deletedEntries.addElement(se);	
		    				}	
		    			}
		    			dis.close();
		    			bais.close();
		    		}	    		
		    		re.destroy();
		    		rs.closeRecordStore();
		    		// build catalog file
		    		SafeCatalogWriter catalogWriter = new SafeCatalogWriter();
		    		catalogWriter.start();
		    		for (int i = 0; i < deletedEntries.size(); i++) {
		    			SafeElement se = (SafeElement)deletedEntries.elementAt(i);
		    			// mark element as changed (here only neccessary for modifying "LastSynchronized")
		    			se.setModified(System.currentTimeMillis());
		    			catalogWriter.add(se);
		    		}
		    		catalogWriter.end();
		    		// upload catalog file
		    		synchronization.uploadDeleted(catalogWriter.toString());
		    		// stored only once the desktop has them
		    		while (!deletedEntries.isEmpty()) {	
		    			SafeElement se = (SafeElement)deletedEntries.firstElement();
		    			deletedEntries.removeElementAt(0);
		    			safe.updateElement(se);
		    			// mark element as synchronized
		    			safe.markSynchronized(se.getId());
		    		}
		    	}
		    	// fetch new entries from desktop sync database
		    	boolean wantMore = true;
		    	// Pulls repeat until the service returns a catalog that parses to no elements; a
		    	// catalog with a version other than 2 also parses empty and ends the loop.
		    	while (wantMore == true) {
		    		String newEntries = synchronization.fetchNew();
		    		CatalogParser catalogParser = new CatalogParser();
		    		Vector newElements = catalogParser.parse(newEntries);		    		
		    		if (newElements.size() == 0) {
		    			wantMore = false;
		    		}
		    		for (int i = 0; i < newElements.size(); i++) {
		    			SafeElement se = (SafeElement)newElements.elementAt(i);
		    			// Fetched elements carry record id -1 from CatalogParser, and the add,
		    			// update and remove calls receive them as parsed.
		    			safe.addEntry(se);		    			
		    		}
		    	}	    	
		    	// fetch changed entries from desktop sync database
		    	wantMore = true;
		    	while (wantMore == true) {
		    		String changedEntries = synchronization.fetchChanged();
		    		CatalogParser catalogParser = new CatalogParser();
		    		Vector changedElements = catalogParser.parse(changedEntries);
		    		if (changedElements.size() == 0) {
		    			wantMore = false;
		    		}
		    		for (int i = 0; i < changedElements.size(); i++) {
		    			SafeElement se = (SafeElement)changedElements.elementAt(i);
		    			safe.updateElement(se);		    			
		    		}
		    	}	    	
		    	// fetch deleted entries from desktop sync database
		    	wantMore = true;
		    	while (wantMore == true) {
		    		String deletedEntries = synchronization.fetchDeleted();
		    		CatalogParser catalogParser = new CatalogParser();
		    		Vector deletedElements = catalogParser.parse(deletedEntries);
		    		if (deletedElements.size() == 0) {
		    			wantMore = false;
		    		}
		    		for (int i = 0; i < deletedElements.size(); i++) {
		    			SafeElement se = (SafeElement)deletedElements.elementAt(i);
		    			safe.removeEntry(se);
		    		}
		    	}	    	
		    	// Reloads the entries so the main data reflects everything pulled above before the
		    	// completion alert is shown.
		    	safe.loadEntries();
		    	Alert alert = new Alert("MobileKnox - " + Translator.getInstance().translate("Info"), 
		    			Translator.getInstance().translate("Synchronizationcompleted."), null, 
		    			AlertType.INFO);
				alert.setTimeout(Alert.FOREVER);
				safe.showAlert(alert);
		    } else {		    	
		    	// The placeholders {0} and {1} in the translated message are replaced by the two
		    	// application names.
		    	String error = StringUtil.replace(Translator.getInstance().translate("Masterpasswordsarenotequal.Synchronizationprocessisaborted."), "{0}", "MobileKnox");
		    	error = StringUtil.replace(error, "{1}", "DesktopKnox");
		    	Alert alert = new Alert("MobileKnox - " + Translator.getInstance().translate("Warning"), 
		    			error, null, 
		    			AlertType.WARNING);
    			alert.setTimeout(Alert.FOREVER);
    			safe.showAlert(alert);
		    }
	    } catch (SyncException e) {
	    	System.out.println(e.getMessage());
	    	e.printStackTrace();
			Alert alert = new Alert("MobileKnox - " + Translator.getInstance().translate("Error"), 
	    			Translator.getInstance().translate("XMLerror"), null, 
	    			AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			safe.showAlert(alert);
	    } catch (RemoteException e) {
	    	System.out.println(e.getMessage());
	    	e.printStackTrace(); 
			Alert alert = new Alert("MobileKnox - " + Translator.getInstance().translate("Error"), 
					Translator.getInstance().translate("Remoteerror.Pleasecheckyoursettings."), null, 
					AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			safe.showAlert(alert);
	    } catch (RecordStoreException e) {
	    	System.out.println(e.getMessage());
			e.printStackTrace();
			Alert alert = new Alert("MobileKnox - " + Translator.getInstance().translate("Error"), 
					Translator.getInstance().translate("Databaseerror"), null, 
					AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			safe.showAlert(alert);
		} catch (ConnectionNotFoundException e) {
			// This handler must stay ahead of the IOException one because
			// ConnectionNotFoundException extends IOException; the same holds for RemoteException
			// above.
			System.out.println(e.getMessage());
			e.printStackTrace();
			String error = StringUtil.replace(Translator.getInstance().translate("Hostrunningnotfound.Pleasecheckyoursettings."), "{0}", "DesktopKnox");	
			Alert alert = new Alert("MobileKnox - " + Translator.getInstance().translate("Error"), 
					error, null, 
					AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			safe.showAlert(alert);
		} catch (IOException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			Alert alert = new Alert("MobileKnox - " + Translator.getInstance().translate("Error"), 
					Translator.getInstance().translate("IOerror"), null, 
					AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			safe.showAlert(alert);
		} catch (JAXRPCException e) {
			// JAXRPCException is unchecked, so it is caught explicitly to turn stub failures into
			// an alert rather than ending the task.
			System.out.println(e.getMessage());
			e.printStackTrace();
			Alert alert = new Alert("MobileKnox - " + Translator.getInstance().translate("Error"), 
					Translator.getInstance().translate("Remoteprocedurecallerror.Pleasecheckyoursettings."), null, 
					AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			safe.showAlert(alert);
		} finally {
			// Runs on success, on any caught error, and on exceptions that none of the catches
			// handle.
			safe.getTimer().restart();
		}
	}

}

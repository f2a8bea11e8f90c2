/*
 * Runs a two-way synchronization between the local "safe" record store and a remote web service,
 * on its own thread. It stops the auto-logout timer and authenticates with the Safe's password
 * hash. It then pushes local deletions, new entries and modified entries as XML catalogs, in
 * batches of at most five. After that it pulls remote deletions, additions and changes until the
 * service returns empty lists. Every local change goes through the shared Safe, which also
 * supplies the display and the timer. Success, failed authentication and each caught error end in
 * an alert, and the finally block restarts the timer.
 */
package de.elsato.safe;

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

import unnamed.CatalogParser;
import unnamed.SafeElement;
import unnamed.SafeCatalogWriter;
import unnamed.SyncException;
import unnamed.SyncStub;

public final class SyncThread
extends Thread {
	
	/**
	 * Set once in the constructor; supplies the timer, display, password hash and every local
	 * entry change.
	 */
	private Safe safe;
	
	public SyncThread(Safe safe) {
		this.safe = safe;
	}
	
	public final void run() {
		try {
			// stop the autologout timer
			safe.getTimer().stop();
			
			Alert alert = new Alert("MobileKnox - Info", "Processing of data started. Please stand-by.", null, AlertType.INFO);
			// Integer.MAX_VALUE keeps this stand-by alert on screen until a later screen or alert
			// replaces it.
			alert.setTimeout(Integer.MAX_VALUE);
    		safe.getDisplay().setCurrent(alert);
			
			// get the settings
			SettingsStore store = SettingsStore.getInstance();
	
			// create a new remote interface object based on stub.
			SyncStub remote = new SyncStub();
	
			// set host for web service operation
			remote._setProperty(
				"javax.xml.rpc.service.endpoint.address",
				"http://" + store.getServerAddress() + ":8080/services/"
			);
			
			// open session with remote host
			if (remote.authenticate(safe.getPasswordHash())) {
				// entries are processed in batches of at most 5 until no matching entry is left
				// step 1: send entries marked as deleted to the remote host delete list and
				// delete them from the local data set
				// step 2: send entries that were never synchronized to the remote host
				// step 3: send entries modified since their last synchronization that are not deleted
				// step 4: retrieve entries from the remote host delete list and remove them from the
				// local data set
				// step 5: retrieve entries from the remote host add list and add them to the local
				// data set
				// step 6: retrieve entries from the remote host update list and replace them in the
				// local data set
				
				// step 1
				boolean firstLoop = false;
				// firstLoop is set to true at the start of each pass and back to false by any
				// matching record. The loop therefore repeats until a full scan finds no removed
				// entry. With 12 removed entries the passes take 5, 5 and 2. A fourth pass finds
				// none, uploads an empty catalog and ends.
				while (firstLoop == false) {
					firstLoop = true;
					// Opened anew on each pass and closed before the upload, so every scan sees
					// the deletions made in the pass before.
					RecordStore rs = RecordStore.openRecordStore("safe", true);
					// A null filter and comparator with keepUpdated false give a snapshot of all
					// record IDs, in no guaranteed order.
					RecordEnumeration e = rs.enumerateRecords(null, null, false);
					Vector v = new Vector();
					while(e.hasNextElement()) {
						int id = e.nextRecordId();
						ByteArrayInputStream bis = new ByteArrayInputStream(rs.getRecord(id));
				        DataInputStream dis = new DataInputStream(bis);
				        // Each record is read as three UTF strings, three longs and a boolean, in
				        // that order. The record ID is kept so the entry can be deleted or
				        // replaced later.
				        SafeElement ea = new SafeElement(dis.readUTF(), dis.readUTF(), dis.readUTF(),
				        		dis.readLong(), dis.readLong(), dis.readLong(), dis.readBoolean(),
				        		id);
				        if (ea.isRemoved()) {
				        	firstLoop = false;
				        	// Every removed entry keeps the loop going, but only the first five
				        	// found join this batch.
				        	if (v.size() < 5) {
				        		v.addElement(ea);
				        	}
				        }
					}
					rs.closeRecordStore();
					// start() and end() wrap the catalog. On the last pass it is uploaded with no
					// entries.
					SafeCatalogWriter writer = new SafeCatalogWriter();
					writer.start();
					for (int i = 0; i < v.size(); i++) {
						writer.add((SafeElement) v.elementAt(i));
					}
					writer.end();
					remote.uploadDeleted(writer.toString());
					// deleted locally only once the remote host has them
					while(v.isEmpty() == false) {
						SafeElement ea = (SafeElement) v.firstElement();
						v.removeElementAt(0);
						// Deletion uses the record ID captured during the scan.
						safe.deleteEntry(ea.getId());
					}
				}
				
				// step 2
				firstLoop = false;
				while (firstLoop == false) {
					firstLoop = true;
					RecordStore rs = RecordStore.openRecordStore("safe", true);
					RecordEnumeration e = rs.enumerateRecords(null, null, false);
					Vector v = new Vector();
					while(e.hasNextElement()) {
						int id = e.nextRecordId();
						ByteArrayInputStream bis = new ByteArrayInputStream(rs.getRecord(id));
				        DataInputStream dis = new DataInputStream(bis);
				        SafeElement ea = new SafeElement(dis.readUTF(), dis.readUTF(), dis.readUTF(),
				        		dis.readLong(), dis.readLong(), dis.readLong(), dis.readBoolean(),
				        		id);
				        // A synced value of 0 marks an entry that was never uploaded.
				        if (ea.getSynced() < ea.getModified() && ea.getSynced() == 0) {
				        	firstLoop = false;
				        	if (v.size() < 5) {
				        		v.addElement(ea);
				        	}
				        }
					}
					rs.closeRecordStore();
					SafeCatalogWriter writer = new SafeCatalogWriter();
					writer.start();
					for (int i = 0; i < v.size(); i++) {
						SafeElement ea = (SafeElement) v.elementAt(i);
						// The timestamp is set before the entry is written, so the uploaded
						// catalog and the stored record carry the same synced value.
						ea.setSynced(System.currentTimeMillis());
						writer.add(ea);
					}
					writer.end();
					remote.uploadNew(writer.toString());
					// stored as synchronized only once the remote host has them
					while(v.isEmpty() == false) {
						SafeElement ea = (SafeElement) v.firstElement();
						v.removeElementAt(0);
						safe.deleteEntry(ea.getId());
						// Deleting and then re-adding stores the entry with a non-zero synced
						// value, so the next scan no longer selects it and the loop can end.
						safe.addEntry(ea);
					}
				}
				
				// step 3
				firstLoop = false;
				while (firstLoop == false) {
					firstLoop = true;
					RecordStore rs = RecordStore.openRecordStore("safe", true);
					RecordEnumeration e = rs.enumerateRecords(null, null, false);
					Vector v = new Vector();
					while(e.hasNextElement()) {
						int id = e.nextRecordId();
						ByteArrayInputStream bis = new ByteArrayInputStream(rs.getRecord(id));
				        DataInputStream dis = new DataInputStream(bis);
				        SafeElement ea = new SafeElement(dis.readUTF(), dis.readUTF(), dis.readUTF(),
				        		dis.readLong(), dis.readLong(), dis.readLong(), dis.readBoolean(),
				        		id);
				        // Only entries uploaded before, changed since and not marked removed.
				        // Removed ones were already deleted locally in step 1.
				        if (ea.getSynced() < ea.getModified() && ea.getSynced() != 0 && ea.isRemoved() == false) {
				        	firstLoop = false;
				        	if (v.size() < 5) {
				        		v.addElement(ea);
				        	}
				        }
					}
					rs.closeRecordStore();
					SafeCatalogWriter writer = new SafeCatalogWriter();
					writer.start();
					for (int i = 0; i < v.size(); i++) {
						SafeElement ea = (SafeElement) v.elementAt(i);
						// With synced set to the current time, the entry stops meeting synced <
						// modified, provided modified is not later than now. This is what ends the
						// loop.
						ea.setSynced(System.currentTimeMillis());
						writer.add(ea);
					}
					writer.end();
					remote.uploadUpdated(writer.toString());
					// stored as synchronized only once the remote host has them
					while(v.isEmpty() == false) {
						SafeElement ea = (SafeElement) v.firstElement();
						v.removeElementAt(0);
						safe.deleteEntry(ea.getId());
						safe.addEntry(ea);
					}
				}
				
				
				//step 4
				firstLoop = true;
				// Each round that returns entries leads to another fetch. Only an empty list ends
				// the loop.
				while (firstLoop == true) {
					String deleteXML = remote.fetchDeleted();
					CatalogParser parser = new CatalogParser();
					Vector deleteList = parser.parse(deleteXML);
					if (deleteList.size() == 0) {
						firstLoop = false;
					}
					for (int i = 0; i < deleteList.size(); i++) {
						SafeElement ea = (SafeElement) deleteList.elementAt(i);
						// removeEntry takes the parsed element, unlike deleteEntry above, which
						// takes a local record ID.
						safe.removeEntry(ea);
					}
				}
				
				//step 5
				firstLoop = true;
				while (firstLoop == true) {
					String addXML = remote.fetchNew();
					CatalogParser parser = new CatalogParser();
					Vector addList = parser.parse(addXML);
					if (addList.size() == 0) {
						firstLoop = false;
					}
					for (int i = 0; i < addList.size(); i++) {
						SafeElement ea = (SafeElement) addList.elementAt(i);
						safe.addEntry(ea);
					}
				}
				
				// step 6
				firstLoop = true;
				while (firstLoop == true) {
					String updateXML = remote.fetchChanged();
					CatalogParser parser = new CatalogParser();
					Vector updateList = parser.parse(updateXML);
					if (updateList.size() == 0) {
						firstLoop = false;
					}
					for (int i = 0; i < updateList.size(); i++) {
						SafeElement ea = (SafeElement) updateList.elementAt(i);
						// An update is applied as a remove followed by an add, so the remote copy
						// replaces the local one.
						safe.removeEntry(ea);
						safe.addEntry(ea);
					}
				}
				// load entries from database
	            safe.loadEntries();
				Alert completed = new Alert("MobileKnox - Info", "Synchronization completed.", null, AlertType.INFO);
	            completed.setTimeout(Alert.FOREVER);
	            safe.showAlert(completed);
			}
			else {
	            // A false result from authenticate ends the run without touching local data; the
	            // finally block still restarts the timer.
	            Alert warning = new Alert("MobileKnox - Warning", "Master passwords are not equal. Synchronization process is aborted.", null, AlertType.WARNING);
	            warning.setTimeout(Alert.FOREVER);
	            safe.showAlert(warning);
			}
		} 
		catch (SyncException pe) {
			pe.printStackTrace();
            Alert alert = new Alert("MobileKnox - Error", "XML error", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            safe.showAlert(alert);
		}
		catch (RemoteException e) {
			e.printStackTrace();
            Alert alert = new Alert("MobileKnox - Error", "Remote error. Please check your settings.", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            safe.showAlert(alert);
		}
		catch (RecordStoreException e) {
			e.printStackTrace();
            Alert alert = new Alert("MobileKnox - Error", "Database error", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            safe.showAlert(alert);
		}
		catch (ConnectionNotFoundException cnfe) {
			cnfe.printStackTrace();
            Alert alert = new Alert("MobileKnox - Error", "Host running DesktopKnox not found. Please check your settings.", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            safe.showAlert(alert);
		}
		catch (IOException e) {
			e.printStackTrace();
            Alert alert = new Alert("MobileKnox - Error", "IO error", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            safe.showAlert(alert);
		}
		catch (JAXRPCException jre) {
			// JAXRPCException is unchecked, so it is caught by name and shown as a remote
			// procedure call error.
			jre.printStackTrace();
            Alert alert = new Alert("MobileKnox - Error", "Remote procedure call error. Please check your settings.", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            safe.showAlert(alert);
		}
		finally {
			// restart the autologout timer
			safe.getTimer().restart();
		}
	}
}

/*
 * Runs a password-vault MIDlet: it checks a typed master password against a stored digest, keeps
 * entries as records in the "safe" record store, and drives its screens through one commandAction
 * dispatcher. The master password accepted at login stays in a field and is the key for encrypt
 * and decrypt, which digest the key bytes and run the PaddedBufferedCipher, CbcCipher and
 * BlockEngine chain. Each entry record holds a plain category, converted ciphertext of title and
 * content, three timestamps and a removed flag, and entries with the flag set are left out of the
 * list. The entry list and a parallel array of record ids are rebuilt after each change, and a
 * command on the list is resolved through that array. startApp must set passwordHash, and the
 * login path must set masterPassword, before the entry methods that decrypt are called.
 */
package de.elsato.safe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.BlockEngine;
import unnamed.BufferedCipher;
import unnamed.CbcCipher;
import unnamed.Codec;
import unnamed.CipherException;
import unnamed.CipherKey;
import unnamed.Digest;
import unnamed.DigestImpl;
import unnamed.EditableSafeElement;
import unnamed.SafeElement;
import unnamed.PaddedBufferedCipher;

/**
 * Acts as both the command listener and the item listener for every form it builds, so all user
 * actions pass through commandAction or itemStateChanged and restart the auto-logout timer.
 */
public class Safe extends MIDlet implements CommandListener, ItemStateListener {

	/**
	 * Auto-logout timer; commandAction and itemStateChanged restart it on every user action.
	 */
	private AutoLogoutTimer timer;

	/**
	 * Record ids of the non-removed entries, sorted in step with their titles so that list index i
	 * belongs to selectedRecordIds[i]; each load replaces it.
	 */
	private int[] selectedRecordIds;
	private Display display;
	private Command exitCommand;
	private Command newCommand;
	private Command deleteCommand;
	private Command importExportCommand;
	private Command changePasswordCommand;
	private Command manageEntriesCommand;
	private Command checkUpdatesCommand;
	private Command statisticsCommand;
	private Command synchronizeCommand;
	private Command settingsCommand;
	private Command goToCommand;
	private Command activateCommand;
	private Command aboutCommand;
	
	private Command saveNewEntryCommand;
	private Command okPasswordCommand;
	private Command okChangePasswordCommand;
	private Command importExportOkCommand;
	private Command exportOkCommand;
	private Command exportCancelCommand;
	private Command importOkCommand;
	private Command importCancelCommand;
	
	private Command changePasswordCancelCommand;
	private Command importExportCancelCommand;
	private Command cancelEntryCommand;
	private Command editBackCommand;
	private Command modifyCommand;
	private Command deleteOkCommand;
	private ChoiceGroup importExportChoice;
	private ChoiceGroup exportLocations;
	private ChoiceGroup importLocations;
	private List entryList;
	/**
	 * Entry opened in the detail form; modifyCommand edits it and uses its record id to drop the
	 * old record once the new one is stored.
	 */
	private EditableSafeElement currentEntry;
	private TextField titleField;
	private TextField contentField;
	private TextField masterPasswordField;
	private TextField newPasswordField;
	private TextField verifyPasswordField;
	private TextField currentPasswordField;
	private TextField exportPathField;
	private TextField importPathField;
	/**
	 * Master password as typed, kept for the session; its UTF-8 bytes, passed through
	 * Codec.convert, are the key handed to encrypt and decrypt for entry titles and content.
	 */
	private String masterPassword;
	/**
	 * String form of the password digest; null until startApp reads it or a first password is set,
	 * and commandAction uses null to tell first use from login.
	 */
	private String passwordHash;
	
	/**
	 * Encrypts the UTF-8 bytes of text with a key derived by digesting the given key bytes, so a
	 * key of any length works and decrypt must derive it the same way. The result is the whole
	 * buffer sized by getOutputSize.
	 */
	public static byte[] encrypt(byte[] key, String text) throws UnsupportedEncodingException {
		byte[] ciphertext;
		byte[] plaintext = text.getBytes("utf-8");

		BufferedCipher cipher = new PaddedBufferedCipher(
				new CbcCipher(new BlockEngine()));

		// The digest of the key bytes becomes the cipher key, so the cipher always gets a key of
		// the digest's fixed size whatever the password length.
		DigestImpl digest = new DigestImpl();
		digest.update(key, 0, key.length);
		byte[] key_digest = new byte[digest.getDigestSize()];
		digest.doFinal(key_digest, 0);

		cipher.init(true, new CipherKey(key_digest));

		// The buffer is sized by getOutputSize for the input length, making room for the input
		// plus padding; processBytes returns how many bytes it wrote, and doFinal continues from
		// that offset.
		ciphertext = new byte[cipher.getOutputSize(plaintext.length)];
		int loc = cipher.processBytes(plaintext, 0, plaintext.length,
				ciphertext, 0);
		try {
			cipher.doFinal(ciphertext, loc);
		} catch (CipherException e) {
			e.printStackTrace();
		}
		return ciphertext;
	}

	/**
	 * Reverses encrypt with the same digest-based key and returns the text. getOutputSize can
	 * exceed the real plaintext length, so the String is built only from the loc bytes that
	 * processBytes and doFinal report, which drops padding and unused space.
	 */
	public static String decrypt(byte[] key, byte[] ciphertext) throws UnsupportedEncodingException {
		byte[] plaintext;

		BufferedCipher cipher = new PaddedBufferedCipher(
				new CbcCipher(new BlockEngine()));

		DigestImpl digest = new DigestImpl();
		digest.update(key, 0, key.length);
		byte[] key_digest = new byte[digest.getDigestSize()];
		digest.doFinal(key_digest, 0);

		cipher.init(false, new CipherKey(key_digest));

		plaintext = new byte[cipher.getOutputSize(ciphertext.length)];
		int loc = cipher.processBytes(ciphertext, 0, ciphertext.length,
				plaintext, 0);
		try {
			loc += cipher.doFinal(plaintext, loc);

		} catch (CipherException e) {
			e.printStackTrace();
		}
		return new String(plaintext, 0, loc, "utf-8");
	}

	/**
	 * Gets this MIDlet's Display and starts the auto-logout timer before startApp shows any
	 * screen.
	 */
	public Safe() {
		display = Display.getDisplay(this);
		timer = new AutoLogoutTimer(this, display);
		timer.restart();
	}

	/**
	 * Chooses the first screen from the number of records in the "sha" store: one record means a
	 * stored digest, read into passwordHash, and a login form; none means first use and a welcome
	 * form asking for a new password twice, shown through LanguageForm. With any other count
	 * neither screen is set here. Both forms send their Ok command back to commandAction.
	 */
	public void startApp() {
		try {
			RecordStore shaStore = RecordStore.openRecordStore("sha", true);

			int nshas = shaStore.getNumRecords();
			if (nshas == 1) {
				// Record stores hand out ids from 1, so the single record written at first use is
				// record 1.
				byte[] safeByte = shaStore.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(safeByte);
				DataInputStream dis = new DataInputStream(bais);

				passwordHash = dis.readUTF();

				Form protectForm = new Form("MobileKnox - Password");
				masterPasswordField = new TextField(
						"Please enter your master password:", null, 1024,
						TextField.PASSWORD);
				protectForm.append(masterPasswordField);
				okPasswordCommand = new Command("Ok", Command.OK, 1);
				protectForm.addCommand(okPasswordCommand);
				protectForm.setCommandListener(this);
				protectForm.setItemStateListener(this);
				display.setCurrent(protectForm);
			}
			if (nshas == 0) {
				Form protectForm = new Form("MobileKnox - Welcome");
				StringItem information = new StringItem(
						"Welcome:",
						"Please enter your new master password and please don't forget it!");
				newPasswordField = new TextField("New master password:", null,
						1024, TextField.PASSWORD);
				verifyPasswordField = new TextField("Verify master password:",
						null, 1024, TextField.PASSWORD);
				protectForm.append(information);
				protectForm.append(newPasswordField);
				protectForm.append(verifyPasswordField);
				okPasswordCommand = new Command("Ok", Command.OK, 1);
				protectForm.addCommand(okPasswordCommand);
				protectForm.setCommandListener(this);
				protectForm.setItemStateListener(this);
				display.setCurrent(new LanguageForm(this, protectForm));
			}

			shaStore.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
			Alert al = new Alert("MobileKnox - Error", "SHA error", null,
					AlertType.ERROR);
			al.setTimeout(Alert.FOREVER);
			display.setCurrent(al);
		}
	}
	
	/**
	 * Rebuilds entryList from the store: decrypts each record, keeps the non-removed ones, sorts
	 * their titles case-insensitively together with their ids, then attaches the menu. Each
	 * command that is added is a new object stored in its field, so the fields compared in
	 * commandAction refer to the commands on this list. It does not make the list current except
	 * on error.
	 */
	public final void loadEntries() {
		entryList = new List("MobileKnox", Choice.IMPLICIT);
		KeyManager keyManager = KeyManager.getInstance();
		try {
			RecordStore rs = RecordStore.openRecordStore("safe", true);
			RecordEnumeration renum = rs.enumerateRecords(null, null, false);
			int count = 0;
			String[] titles = new String[0];

			int[] recordIds = new int[0];

			// Arrays are sized to the full record count, removed records included, and trimmed to
			// count after the scan; with no records both stay empty and the loop does not run.
			if (renum.numRecords() > 0) {
				recordIds = new int[renum.numRecords()];
				titles = new String[renum.numRecords()];
			}

			while (renum.hasNextElement()) {
				int id = renum.nextRecordId();
				byte[] safeByte = rs.getRecord(id);
				ByteArrayInputStream bais = new ByteArrayInputStream(safeByte);
				DataInputStream dis = new DataInputStream(bais);
				// Fields are read in the order addEntry writes them: the category as stored, then
				// title and content each read as a UTF string, turned back into bytes by
				// Codec.convert and decrypted with the converted master password bytes, then
				// created, modified and synced times and the removed flag. The record id is kept
				// on the element so later edits can delete this exact record.
				EditableSafeElement en = new EditableSafeElement(dis.readUTF(), decrypt(Codec.convert(masterPassword
						.getBytes("utf-8")), Codec.convert(dis.readUTF())),
						decrypt(
								Codec.convert(masterPassword
										.getBytes("utf-8")), Codec
										.convert(dis.readUTF())), dis.readLong(),
						dis.readLong(), dis.readLong(), dis.readBoolean(), id);
				if (!en.isRemoved()) {
					recordIds[count] = id;
					titles[count] = en.getTitle();
					count++;
				}
			}
			rs.closeRecordStore();
			// Trims both arrays to the non-removed count so selectedRecordIds has no unused slots.
			selectedRecordIds = new int[count];
			System.arraycopy(recordIds, 0, selectedRecordIds, 0, count);
			String[] selectedTitles = new String[count];
			System.arraycopy(titles, 0, selectedTitles, 0, count);
			Image itemImage = Image.createImage("/item.png");
			if (selectedTitles.length > 0) {
				sortEntries(selectedTitles, selectedRecordIds);
			}
			for (int i = 0; i < selectedTitles.length; i++) {
				// Titles are appended in sorted order until the list holds three, unless the
				// KeyManager reports unlocked; since only a leading run is shown, list index i
				// still lines up with selectedRecordIds[i].
				if (entryList.size() < 3 || keyManager.isUnlocked()) {
					entryList.append(selectedTitles[i], itemImage);
				}
			}
		} catch (Exception ex) {
			// A failure part-way leaves the titles appended so far; the commands are still
			// attached below, and the alert returns to this partial list.
			ex.printStackTrace();
			Alert al = new Alert("MobileKnox - Error", "Database error", null,
					AlertType.ERROR);
			al.setTimeout(Alert.FOREVER);
			display.setCurrent(al, entryList);
		}
		exitCommand = new Command("Exit", Command.EXIT, 1);
		entryList.addCommand(exitCommand);
		int priority = 1;
		// Checked after the list is filled: New is offered while fewer than three entries are
		// shown or the key is unlocked. Each added command takes the next priority, so the menu
		// order follows the order of this code.
		if (entryList.size() < 3 || keyManager.isUnlocked()) {
			newCommand = new Command("New", Command.SCREEN, priority);
			priority++;
			entryList.addCommand(newCommand);
		}
		if (entryList.size() > 0) {
			deleteCommand = new Command("Delete", Command.SCREEN, priority);
			priority++;
			entryList.addCommand(deleteCommand);
		}
		SettingsStore settingsStore = SettingsStore.getInstance();
		PlatformSupport platformSupport = PlatformSupport.getInstance();
		// Optional commands appear only when enabled in SettingsStore; Import/Export also needs
		// file API support and Synchronize needs XML support from PlatformSupport.
		if (settingsStore.isGoTo()) {
			goToCommand = new Command("Go-to", Command.SCREEN, priority);
			priority++;
			entryList.addCommand(goToCommand);
		}
		if (settingsStore.isImportExport() && platformSupport.isFileApiSupported()) {
			importExportCommand = new Command("Import/Export", Command.SCREEN,
					priority);
			priority++;
			entryList.addCommand(importExportCommand);
		}
		if (settingsStore.isChangeMasterPassword()) {
			changePasswordCommand = new Command("Change master password",
					Command.SCREEN, priority);
			priority++;
			entryList.addCommand(changePasswordCommand);
		}
		if (settingsStore.isManageEntries()) {
			manageEntriesCommand = new Command("Manage entries",
					Command.SCREEN, priority);
			priority++;
			entryList.addCommand(manageEntriesCommand);
		}
		if (settingsStore.isCheckForUpdates()) {
			checkUpdatesCommand = new Command("Check for updates",
					Command.SCREEN, priority);
			priority++;
			entryList.addCommand(checkUpdatesCommand);
		}
		if (settingsStore.isStatistics()) {
			statisticsCommand = new Command("Statistics", Command.SCREEN,
					priority);
			priority++;
			entryList.addCommand(statisticsCommand);
		}
		if (settingsStore.isSynchronization() && platformSupport.isXmlSupported()) {
			synchronizeCommand = new Command("Synchronize", Command.SCREEN,
					priority);
			priority++;
			entryList.addCommand(synchronizeCommand);
		}
		// Settings and About are added in every case; Activate only while the key is locked.
		settingsCommand = new Command("Settings", Command.SCREEN, priority);
		entryList.addCommand(settingsCommand);
		priority++;
		if (!keyManager.isUnlocked()) {
			activateCommand = new Command("Activate", Command.SCREEN, priority);
			priority++;
			entryList.addCommand(activateCommand);
		}
		aboutCommand = new Command("About", Command.SCREEN, priority);
		entryList.addCommand(aboutCommand);
		entryList.setCommandListener(this);
		
	}

	/**
	 * Decrypts each record and reports whether any non-removed title starts with selectText, case
	 * ignored; it scans all records even after a hit and also matches entries the trial limit
	 * keeps out of the list. An empty selectText matches any non-removed entry. A store error
	 * shows an alert over the entry list and returns false.
	 */
	public final boolean hasEntryStartingWith(String selectText) {
		boolean selectFound = false;
		try {
			RecordStore rs = RecordStore.openRecordStore("safe", true);
			RecordEnumeration renum = rs.enumerateRecords(null, null, false);
			while (renum.hasNextElement()) {
				int id = renum.nextRecordId();
				byte[] safeByte = rs.getRecord(id);
				ByteArrayInputStream bais = new ByteArrayInputStream(safeByte);
				DataInputStream dis = new DataInputStream(bais);
				EditableSafeElement en = new EditableSafeElement(dis.readUTF(), decrypt(
						Codec.convert(masterPassword.getBytes("utf-8")),
						Codec.convert(dis.readUTF())),
						decrypt(
						Codec.convert(masterPassword.getBytes("utf-8")),
						Codec.convert(dis.readUTF())), dis.readLong(),
						dis.readLong(), dis.readLong(), dis.readBoolean(), id);
				if (!en.isRemoved()) {
					if (en.getTitle().toLowerCase().startsWith(selectText.toLowerCase())) {
						selectFound = true;
					}
				}
			}
			rs.closeRecordStore();
			return selectFound;
		} catch (Exception ex) {
			ex.printStackTrace();
			Alert al = new Alert("MobileKnox - Error", "Database error", null,
					AlertType.ERROR);
			al.setTimeout(Alert.FOREVER);
			display.setCurrent(al, entryList);
			return false;
		}
	}

	/**
	 * loadEntries makes the list current only on error, so this shows the rebuilt list in the
	 * normal case.
	 */
	public final void refreshEntries() {
		loadEntries();
		display.setCurrent(entryList);
	}

	/**
	 * Same scan, sort, trial limit and command set as loadEntries, plus preselecting the first
	 * shown title that starts with selectText, case ignored, and making the list current at the
	 * end. Example: sorted titles "Bank", "bar", "Car" with text "BA" select index 0; an empty
	 * text selects nothing and the list keeps its default focus.
	 */
	public final void loadEntriesSelecting(String selectText) {
		entryList = new List("MobileKnox", Choice.IMPLICIT);
		KeyManager keyManager = KeyManager.getInstance();
		int selectIndex = 0;
		boolean selectFound = false;
		try {
			RecordStore rs = RecordStore.openRecordStore("safe", true);
			RecordEnumeration renum = rs.enumerateRecords(null, null, false);
			int count = 0;
			String[] titles = new String[0];

			int[] recordIds = new int[0];

			if (renum.numRecords() > 0) {
				recordIds = new int[renum.numRecords()];
				titles = new String[renum.numRecords()];
			}

			while (renum.hasNextElement()) {
				int id = renum.nextRecordId();
				byte[] safeByte = rs.getRecord(id);
				ByteArrayInputStream bais = new ByteArrayInputStream(safeByte);
				DataInputStream dis = new DataInputStream(bais);
				EditableSafeElement en = new EditableSafeElement(
						dis.readUTF(),
						decrypt(Codec.convert(masterPassword
								.getBytes("utf-8")), Codec.convert(dis
								.readUTF())),
						decrypt(Codec.convert(masterPassword
								.getBytes("utf-8")), Codec.convert(dis
								.readUTF())), dis.readLong(), dis.readLong(),
						dis.readLong(), dis.readBoolean(), id);
				if (!en.isRemoved()) {
					recordIds[count] = id;
					titles[count] = en.getTitle();
					count++;
				}
			}
			rs.closeRecordStore();
			selectedRecordIds = new int[count];
			System.arraycopy(recordIds, 0, selectedRecordIds, 0, count);
			String[] selectedTitles = new String[count];
			System.arraycopy(titles, 0, selectedTitles, 0, count);
			Image itemImage = Image.createImage("/item.png");
			if (selectedTitles.length > 0) {
				sortEntries(selectedTitles, selectedRecordIds);
			}
			for (int i = 0; i < selectedTitles.length; i++) {
				if (entryList.size() < 3 || keyManager.isUnlocked()) {
					entryList.append(selectedTitles[i], itemImage);
					if (selectText.length() > 0) {
						if (selectedTitles[i].toLowerCase().startsWith(selectText.toLowerCase())) {
							// Only the first match is kept; i is also the list index because
							// titles are appended in sorted order from the start.
							if (!selectFound) {
								selectIndex = i;
								selectFound = true;
							}
						}
					}
				}
			}
			if (selectFound) {
				entryList.setSelectedIndex(selectIndex, true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Alert al = new Alert("MobileKnox - Error", "Database error", null,
					AlertType.ERROR);
			al.setTimeout(Alert.FOREVER);
			display.setCurrent(al, entryList);
		}
		exitCommand = new Command("Exit", Command.EXIT, 1);
		entryList.addCommand(exitCommand);
		int priority = 1;
		if (entryList.size() < 3 || keyManager.isUnlocked()) {
			newCommand = new Command("New", Command.SCREEN, priority);
			priority++;
			entryList.addCommand(newCommand);
		}
		if (entryList.size() > 0) {
			deleteCommand = new Command("Delete", Command.SCREEN, priority);
			priority++;
			entryList.addCommand(deleteCommand);
		}
		SettingsStore settingsStore = SettingsStore.getInstance();
		PlatformSupport platformSupport = PlatformSupport.getInstance();
		if (settingsStore.isGoTo()) {
			goToCommand = new Command("Go-to", Command.SCREEN, priority);
			priority++;
			entryList.addCommand(goToCommand);
		}
		if (settingsStore.isImportExport() && platformSupport.isFileApiSupported()) {
			importExportCommand = new Command("Import/Export", Command.SCREEN,
					priority);
			priority++;
			entryList.addCommand(importExportCommand);
		}
		if (settingsStore.isChangeMasterPassword()) {
			changePasswordCommand = new Command("Change master password",
					Command.SCREEN, priority);
			priority++;
			entryList.addCommand(changePasswordCommand);
		}
		if (settingsStore.isManageEntries()) {
			manageEntriesCommand = new Command("Manage entries",
					Command.SCREEN, priority);
			priority++;
			entryList.addCommand(manageEntriesCommand);
		}
		if (settingsStore.isCheckForUpdates()) {
			checkUpdatesCommand = new Command("Check for updates",
					Command.SCREEN, priority);
			priority++;
			entryList.addCommand(checkUpdatesCommand);
		}
		if (settingsStore.isStatistics()) {
			statisticsCommand = new Command("Statistics", Command.SCREEN,
					priority);
			priority++;
			entryList.addCommand(statisticsCommand);
		}
		if (settingsStore.isSynchronization() && platformSupport.isXmlSupported()) {
			synchronizeCommand = new Command("Synchronize", Command.SCREEN,
					priority);
			priority++;
			entryList.addCommand(synchronizeCommand);
		}
		settingsCommand = new Command("Settings", Command.SCREEN, priority);
		entryList.addCommand(settingsCommand);
		priority++;
		if (!keyManager.isUnlocked()) {
			activateCommand = new Command("Activate", Command.SCREEN, priority);
			priority++;
			entryList.addCommand(activateCommand);
		}
		aboutCommand = new Command("About", Command.SCREEN, priority);
		entryList.addCommand(aboutCommand);
		entryList.setCommandListener(this);
		
		display.setCurrent(entryList);
	}

	/**
	 * Sorts titles case-insensitively by bubble passes and swaps ids in step, so each id stays
	 * paired with its title. Only strict greater-than swaps, so titles equal ignoring case keep
	 * their order. Example: titles "b","A","c" with ids 5,7,9 become "A","b","c" with 7,5,9 after
	 * one pass with lastSwap 1, and the next pass does nothing and ends.
	 */
	private static void sortEntries(String[] strings, int[] ids) {
		int lastSwap;
		int number = strings.length;
		do {
			lastSwap = 0;
			for (int i = 1; i < number; i++) {
				if (strings[i - 1].toLowerCase().compareTo(
						strings[i].toLowerCase()) > 0) {
					lastSwap = i;
					String temp_str = strings[i - 1];
					strings[i - 1] = strings[i];
					strings[i] = temp_str;
					int temp_id = ids[i - 1];
					ids[i - 1] = ids[i];
					ids[i] = temp_id;
				}
			}
			// Everything from the last swap onward is already in place, so the next pass stops
			// there; a pass with no swap leaves lastSwap at 0 and ends the loop.
			number = lastSwap;
		} while (lastSwap != 0);
	}

	public void pauseApp() {
	}

	/**
	 * Ignores unconditional and ends the MIDlet; the Exit command calls it directly.
	 */
	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
	
	public final String getPasswordHash() {
		return passwordHash;
	}

	/**
	 * Appends a new record in the layout the load methods read, encrypting title and content with
	 * the master password, so the store assigns a new record id and the element's own id is not
	 * used. Returns true only after the record is written and the store closed; on a store or
	 * stream failure it shows an alert with no next screen and returns false.
	 */
	public final boolean addEntry(EditableSafeElement en) {
		try {
			RecordStore rs = RecordStore.openRecordStore("safe", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// A category of a single space is stored as an empty string, the same value
			// getCategories puts first in its list.
			dos.writeUTF(en.getCategory().equals(" ") ? "" : en.getCategory());
			byte[] encTitle = encrypt(
					Codec.convert(masterPassword.getBytes("utf-8")), en
							.getTitle());
			// The ciphertext bytes pass through Codec.convert and are decoded as UTF-8 so writeUTF
			// can store them; readers reverse this by passing the read string to Codec.convert
			// before decrypt.
			dos.writeUTF(new String(Codec.convert(encTitle), "utf-8"));
			byte[] encContent = encrypt(
					Codec.convert(masterPassword.getBytes("utf-8")), en
							.getContent());
			dos.writeUTF(new String(Codec.convert(encContent), "utf-8"));
			dos.writeLong(en.getCreated());
			dos.writeLong(en.getModified());
			dos.writeLong(en.getSynced());
			dos.writeBoolean(en.isRemoved());
			byte[] toBeSaved = baos.toByteArray();
			rs.addRecord(toBeSaved, 0, toBeSaved.length);
			rs.closeRecordStore();
			return true;
		} catch (RecordStoreException ex) {
			Alert al = new Alert("MobileKnox - Error",
					"Problem with opening the recordstore. "
							+ ex.getMessage() + "...", null, AlertType.ERROR);
			al.setTimeout(Alert.FOREVER);
			display.setCurrent(al);
		} catch (IOException ex) {
			Alert al = new Alert("MobileKnox - Error",
					"Problem with writing data into the recordstore. "
							+ ex.getMessage() + "...", null, AlertType.ERROR);
			al.setTimeout(Alert.FOREVER);
			display.setCurrent(al);
		}
		return false;
	}
	
	/**
	 * Serialises an element in the record layout but writes category, title and content exactly as
	 * the element holds them, with no encryption and no blank-category mapping; updateElement and
	 * markSynchronized use it to rewrite records in place.
	 */
	private static byte[] toRecord(SafeElement er) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeUTF(er.getCategory());
		dos.writeUTF(er.getTitle());
		dos.writeUTF(er.getContent());
		dos.writeLong(er.getCreated());
		dos.writeLong(er.getModified());
		dos.writeLong(er.getSynced());
		dos.writeBoolean(er.isRemoved());
		return baos.toByteArray();
	}

	/**
	 * Appends the element through toRecord as it stands; unlike the overload above it encrypts
	 * nothing and returns no result, reporting failures only by an alert.
	 */
	public final void addEntry(SafeElement er) {
		try {
			RecordStore rs = RecordStore.openRecordStore("safe", true);
			byte[] toBeSaved = toRecord(er);
			rs.addRecord(toBeSaved, 0, toBeSaved.length);
			rs.closeRecordStore();
		} catch (RecordStoreException ex) {
			Alert al = new Alert("MobileKnox - Error",
					"Problem with opening the recordstore. "
							+ ex.getMessage() + "...", null, AlertType.ERROR);
			al.setTimeout(Alert.FOREVER);
			display.setCurrent(al);
		} catch (IOException ex) {
			Alert al = new Alert("MobileKnox - Error",
					"Problem with writing data into the recordstore. "
							+ ex.getMessage() + "...", null, AlertType.ERROR);
			al.setTimeout(Alert.FOREVER);
			display.setCurrent(al);
		}
	}
	
	/**
	 * Drops the whole "safe" store; the next openRecordStore call with create set makes an empty
	 * one. The "sha" store holding the password digest is untouched.
	 */
	public final void deleteDatabase() {
		try {
			RecordStore.deleteRecordStore("safe");
		} catch (RecordStoreException ex) {
			Alert al = new Alert("MobileKnox - Error",
					"Problem with deleting the recordstore. "
							+ ex.getMessage() + "...", null, AlertType.ERROR);
			al.setTimeout(Alert.FOREVER);
			display.setCurrent(al);
		}
		
	}
	
	/**
	 * Removes one record by id for good, unlike the removed flag; an unknown id raises
	 * InvalidRecordIDException, a RecordStoreException, which ends in the alert.
	 */
	public final void deleteEntry(int id) {
		try {
			RecordStore rs = RecordStore.openRecordStore("safe", true);
			rs.deleteRecord(id);
			rs.closeRecordStore();
		} catch (RecordStoreException ex) {
			Alert al = new Alert("MobileKnox - Error",
					"Problem with opening the recordstore. "
							+ ex.getMessage() + "...", null, AlertType.ERROR);
			al.setTimeout(Alert.FOREVER);
			display.setCurrent(al);
		}
	}
	
	/**
	 * Deletes the first record, in enumeration order, whose created time equals er's and returns
	 * true; created time is the only field compared, so the strings are read without decrypting.
	 * Returns false when nothing matches, or after an alert on failure.
	 */
	public final boolean removeEntry(SafeElement er) {
		try {
			RecordStore rs = RecordStore.openRecordStore("safe", true);
			RecordEnumeration renum = rs.enumerateRecords(null, null, false);
			while (renum.hasNextElement()) {
				int id = renum.nextRecordId();
				byte[] safeByte = rs.getRecord(id);
				ByteArrayInputStream bais = new ByteArrayInputStream(safeByte);
				DataInputStream dis = new DataInputStream(bais);
				SafeElement er2 = new SafeElement(dis.readUTF(), dis.readUTF(),
						dis.readUTF(), dis.readLong(), dis.readLong(), dis.readLong(),
						dis.readBoolean());
				if (er.getCreated() == er2.getCreated()) {
					rs.deleteRecord(id);
					rs.closeRecordStore();
					return true;
				}
			}
			rs.closeRecordStore();
		} catch (RecordStoreException ex) {
			Alert al = new Alert("MobileKnox - Error",
					"Problem with opening the recordstore. "
							+ ex.getMessage() + "...", null, AlertType.ERROR);
			al.setTimeout(Alert.FOREVER);
			display.setCurrent(al);
		} catch (IOException ex) {
			Alert al = new Alert("MobileKnox - Error",
					"Problem with reading from the recordstore. "
							+ ex.getMessage() + "...", null, AlertType.ERROR);
			al.setTimeout(Alert.FOREVER);
			display.setCurrent(al);
		}
		return false;
	}

	/**
	 * Loads and decrypts one record by id and keeps that id on the returned element. Returns null
	 * after showing an alert when the store or stream fails.
	 */
	private EditableSafeElement readEntry(int id) {
		try {
			RecordStore rs = RecordStore.openRecordStore("safe", true);
			byte[] safeByte = rs.getRecord(id);
			ByteArrayInputStream bais = new ByteArrayInputStream(safeByte);
			DataInputStream dis = new DataInputStream(bais);
			EditableSafeElement entry = new EditableSafeElement(
					dis.readUTF(),
					decrypt(Codec.convert(masterPassword.getBytes("utf-8")), Codec
									.convert(dis.readUTF())),
					decrypt(Codec.convert(masterPassword.getBytes("utf-8")),
									Codec.convert(dis.readUTF())),
					dis.readLong(), dis.readLong(),
					dis.readLong(), dis.readBoolean(), id);
			rs.closeRecordStore();
			return entry;
		} catch (RecordStoreException ex) {
			Alert al = new Alert("MobileKnox - Error",
					"Problem with opening the recordstore. "
							+ ex.getMessage() + "...", null, AlertType.ERROR);
			al.setTimeout(Alert.FOREVER);
			display.setCurrent(al);
		} catch (IOException ex) {
			Alert al = new Alert("MobileKnox - Error",
					"Problem with reading data from the recordstore. "
							+ ex.getMessage() + "...", null, AlertType.ERROR);
			al.setTimeout(Alert.FOREVER);
			display.setCurrent(al);
		}
		return null;
	}
	
	/**
	 * Stamps each non-removed entry with the current time as its modified time and rewrites all
	 * records, removed ones included. Entries are collected into a Vector and the store closed
	 * first; then each is deleted by its old id and appended again through addEntry, which
	 * encrypts with the current master password, so every record gets a new id.
	 */
	public final void touchAllEntries() {
		try {
			Vector vec = new Vector();
			RecordStore rs = RecordStore.openRecordStore("safe", true);
			RecordEnumeration renum = rs.enumerateRecords(null, null, false);
			while (renum.hasNextElement()) {
				int id = renum.nextRecordId();
				byte[] safeByte = rs.getRecord(id);
				ByteArrayInputStream bais = new ByteArrayInputStream(safeByte);
				DataInputStream dis = new DataInputStream(bais);
				EditableSafeElement entry = new EditableSafeElement(
						dis.readUTF(),
						decrypt(Codec.convert(masterPassword.getBytes("utf-8")),
										Codec.convert(dis.readUTF())),
						decrypt(Codec.convert(masterPassword.getBytes("utf-8")),
										Codec.convert(dis.readUTF())),
						dis.readLong(), dis.readLong(),
						dis.readLong(), dis.readBoolean(), id);
				// Removed entries keep their old modified time but are still rewritten below.
				if (!entry.isRemoved()) {
					entry.setModified(System.currentTimeMillis());
				}
				vec.addElement(entry);
			}
			rs.closeRecordStore();
			for (int i = 0; i < vec.size(); i++) {
				deleteEntry(((EditableSafeElement) vec.elementAt(i)).getId());
				addEntry(((EditableSafeElement) vec.elementAt(i)));
			}
		} catch (RecordStoreException ex) {
			Alert al = new Alert("MobileKnox - Error",
					"Problem with opening the recordstore. "
							+ ex.getMessage() + "...", null, AlertType.ERROR);
			al.setTimeout(Alert.FOREVER);
			display.setCurrent(al);
		} catch (IOException ex) {
			Alert al = new Alert("MobileKnox - Error",
					"Problem with reading data from the recordstore. "
							+ ex.getMessage() + "...", null, AlertType.ERROR);
			al.setTimeout(Alert.FOREVER);
			display.setCurrent(al);
		}
	}

	/**
	 * Dispatcher for every screen that registers this MIDlet as listener: the timer restarts first
	 * so any command counts as activity, then the command is compared by identity against each
	 * field in a chain of independent ifs. Command fields not yet created are null and never equal
	 * a real command.
	 */
	public void commandAction(Command com, Displayable displayable) {
		timer.restart();
		if (com == exitCommand) {
			destroyApp(true);
		}
		if (com == okPasswordCommand) {
			// A null hash means startApp found no stored digest and showed the welcome form, so
			// this press sets up a new master password; otherwise it checks the login field.
			if (passwordHash == null) {
				if (newPasswordField.getString().equals(
						verifyPasswordField.getString())) {
					try {
						byte[] passwordByte = newPasswordField.getString()
								.getBytes("utf-8");
						Digest sha = new DigestImpl();
						sha.update(passwordByte, 0, passwordByte.length);
						byte[] passwordHashByte = new byte[sha.getDigestSize()];
						sha.doFinal(passwordHashByte, 0);
						// The digest bytes are converted with Codec.convert and decoded as UTF-8;
						// the login branch builds the same String form, so equals can compare the
						// two.
						passwordHash = new String(Codec
								.convert(passwordHashByte), "utf-8");
						masterPassword = newPasswordField.getString();
						RecordStore shaStore = RecordStore.openRecordStore(
								"sha", true);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						DataOutputStream daos = new DataOutputStream(baos);
						// Written as the single record of the "sha" store, which startApp reads as
						// record 1 on later starts.
						daos.writeUTF(passwordHash);
						byte[] toBeSaved = baos.toByteArray();
						shaStore.addRecord(toBeSaved, 0, toBeSaved.length);
						shaStore.closeRecordStore();
						loadEntries();
						display.setCurrent(entryList);
						Alert firstUse = new Alert(
								"MobileKnox - Info",
								"You started MobileKnox the first time. To add entries please click Options->New. Enjoy using MobileKnox and DesktopKnox!",
								null, AlertType.INFO);
						firstUse.setTimeout(Alert.FOREVER);
						display.setCurrent(firstUse);
					} catch (RecordStoreException rse) {
						Alert al = new Alert("MobileKnox - Error",
								"Problem with opening the recordstore. "
										+ rse.getMessage() + "...", null,
								AlertType.ERROR);
						al.setTimeout(Alert.FOREVER);
						// passwordHash and masterPassword are already set when the store fails, so
						// the entry list still opens with an alert over it.
						loadEntries();
						display.setCurrent(al, entryList);
					} catch (IOException ex) {
						Alert al = new Alert("MobileKnox - Error",
								"Problem with writing the sha hash. "
										+ ex.getMessage() + "...", null,
								AlertType.ERROR);
						al.setTimeout(Alert.FOREVER);
						loadEntries();
						display.setCurrent(al, entryList);
					}
				} else {
					// The alert has no next screen, so dismissing it returns to the welcome form
					// for another try.
					Alert al = new Alert("MobileKnox - Warning",
							"\"New password\" and \"verify new password\" do not match.", null,
							AlertType.WARNING);
					al.setTimeout(Alert.FOREVER);
					display.setCurrent(al);
				}
			} else {
				try {
					byte[] passwordByte = masterPasswordField.getString()
							.getBytes("utf-8");
					Digest sha = new DigestImpl();
					sha.update(passwordByte, 0, passwordByte.length);
					byte[] passwordHashByte = new byte[sha.getDigestSize()];
					sha.doFinal(passwordHashByte, 0);
					// Login succeeds when the digest of the typed text, in the same String form as
					// stored, equals passwordHash; masterPassword is set only then, so entries are
					// decrypted only after the check passes.
					if (passwordHash.equals(new String(Codec
							.convert(passwordHashByte), "utf-8"))) {
						masterPassword = masterPasswordField.getString();
						loadEntries();
						display.setCurrent(entryList);
						KeyManager keyManager = KeyManager.getInstance();
						// While locked, the list shows at most three entries, and an info alert
						// says so after each login.
						if (!keyManager.isUnlocked()) {
							Alert firstUse = new Alert(
									"MobileKnox - Info",
									"This is a trial version that is limited to 3 entries. To activate MobileKnox please click Options->Activate and follow the instructions.",
									null, AlertType.INFO);
							firstUse.setTimeout(Alert.FOREVER);
							display.setCurrent(firstUse);
						}
					} else {
						Alert al = new Alert("MobileKnox - Warning",
								"Master password incorrect. Please retry.",
								null, AlertType.WARNING);
						al.setTimeout(Alert.FOREVER);
						display.setCurrent(al);
					}
				} catch (UnsupportedEncodingException ex) {
					Alert al = new Alert("MobileKnox - Error",
							"Problem with the encoding. "
									+ ex.getMessage() + "...", null,
							AlertType.ERROR);
					al.setTimeout(Alert.FOREVER);
					display.setCurrent(al);
				}
			}
		}
		if (com == changePasswordCommand) {
			display.setCurrent(new ChangePasswordForm(this));
		}
		if (com == changePasswordCancelCommand) {
			display.setCurrent(entryList);
		}
		if (com == manageEntriesCommand) {
			ManageEntriesForm am = new ManageEntriesForm(this);
			display.setCurrent(am);
		}
		if (com == newCommand) {
			display.setCurrent(new NewEntryForm(this, ""));
		}
		if (com == deleteCommand) {
			// The selected list index maps to a record id through selectedRecordIds, which the
			// load methods sorted together with the titles.
			int indexEntry = entryList.getSelectedIndex();
			EditableSafeElement en = readEntry(selectedRecordIds[indexEntry]);
			display.setCurrent(new DeleteEntryForm(this, en));
		}
		if (com == deleteOkCommand) {
			int indexEntry = entryList.getSelectedIndex();
			EditableSafeElement en = readEntry(selectedRecordIds[indexEntry]);
			en.setRemoved(true);
			deleteEntry(en.getId());
			addEntry(en);
			loadEntries();
			display.setCurrent(entryList);
		}
		if (com == saveNewEntryCommand) {
			EditableSafeElement nEntry = new EditableSafeElement("", replaceNewlines(titleField.getString()), contentField
					.getString());
			if ((nEntry.getTitle().length() <= 128)
					&& (nEntry.getContent().length() <= 32768)) {
				addEntry(nEntry);
				loadEntries();
				display.setCurrent(entryList);
			} else {
				if (nEntry.getTitle().length() > 128) {
					Alert al = new Alert(
							"MobileKnox - Warning",
							"Title length is too long. The maximum is 128 characters. Please shorten it.",
							null, AlertType.WARNING);
					al.setTimeout(Alert.FOREVER);
					display.setCurrent(al);
				}
				if (nEntry.getContent().length() > 32768) {
					Alert al = new Alert(
							"MobileKnox - Warning",
							"Content length is too long. The maximum is 32768 characters. Please shorten it.",
							null, AlertType.WARNING);
					al.setTimeout(Alert.FOREVER);
					display.setCurrent(al);
				}
			}
		}
		if (com == cancelEntryCommand) {
			display.setCurrent(entryList);
		}
		if (com == List.SELECT_COMMAND) {
			// The selected index is turned into a record id the same way; the decrypted element is
			// kept in currentEntry so modifyCommand can edit it later.
			int indexEntry = entryList.getSelectedIndex();
			EditableSafeElement en = readEntry(selectedRecordIds[indexEntry]);
			currentEntry = en;
			Form detailForm = new Form("MobileKnox - " + en.getTitle());
			// Field limits of 128 and 32768 characters match the length checks under
			// modifyCommand.
			titleField = new TextField("Title:", en.getTitle(), 128,
					TextField.ANY);
			contentField = new TextField("Content:", en
					.getContent(), 32768, TextField.ANY);
			detailForm.append(titleField);
			detailForm.append(contentField);
			editBackCommand = new Command("Back", Command.BACK, 1);
			modifyCommand = new Command("Modify", Command.SCREEN, 1);
			detailForm.addCommand(editBackCommand);
			detailForm.addCommand(modifyCommand);
			detailForm.setCommandListener(this);
			detailForm.setItemStateListener(this);
			display.setCurrent(detailForm);
		}
		if (com == editBackCommand) {
			display.setCurrent(entryList);
		}
		if (com == modifyCommand) {
			currentEntry.setTitle(replaceNewlines(titleField.getString()));
			currentEntry.setContent(contentField.getString());
			// Both limits are checked before anything is stored; if both are exceeded both alerts
			// are set in turn and the content warning is the one left current.
			if ((currentEntry.getTitle().length() <= 128)
					&& (currentEntry.getContent().length() <= 32768)) {
				currentEntry.setModified(System.currentTimeMillis());
				// the old record goes only once the new one is stored; else its alert shows over the form
				if (addEntry(currentEntry)) {
					deleteEntry(currentEntry.getId());
					loadEntries();
					display.setCurrent(entryList);
				}
			} else {
				if (currentEntry.getTitle().length() > 128) {
					Alert al = new Alert(
							"MobileKnox - Warning",
							"Title length is too long. The maximum is 128 characters. Please shorten it.",
							null, AlertType.WARNING);
					al.setTimeout(Alert.FOREVER);
					display.setCurrent(al);
				}
				if (currentEntry.getContent().length() > 32768) {
					Alert al = new Alert(
							"MobileKnox - Warning",
							"Content length is too long. The maximum is 32768 characters. Please shorten it.",
							null, AlertType.WARNING);
					al.setTimeout(Alert.FOREVER);
					display.setCurrent(al);
				}
			}
		}
		if (com == importExportCommand) {
			Form importExportForm = new Form("MobileKnox - Import/Export");
			StringItem information = new StringItem(null,
					"What do you want to do?");
			importExportForm.append(information);
			importExportChoice = new ChoiceGroup(null, Choice.POPUP);
			importExportChoice.append("Import entries", null);
			importExportChoice.append("Export all entries", null);
			importExportForm.append(importExportChoice);
			importExportOkCommand = new Command("Ok", Command.OK, 1);
			importExportCancelCommand = new Command("Cancel", Command.CANCEL, 1);
			importExportForm.addCommand(importExportOkCommand);
			importExportForm.addCommand(importExportCancelCommand);
			importExportForm.setCommandListener(this);
			importExportForm.setItemStateListener(this);
			display.setCurrent(importExportForm);
		}
		if (com == importExportCancelCommand) {
			display.setCurrent(entryList);
		}
		if (com == importExportOkCommand) {
			String choice = importExportChoice.getString(importExportChoice
					.getSelectedIndex());
			// The branch is chosen by comparing the selected label text, so this string must match
			// the label appended above; any other choice, here only the export label, opens the
			// export form.
			if (choice.equals("Import entries")) {
				Form importForm = new Form("MobileKnox - Import");
				StringItem information = new StringItem(null,
						"Only the encrypted file format is supported. Please select location, path, and filename.");
				importForm.append(information);
				information = new StringItem("Location:", null);
				importForm.append(information);
				importLocations = new ChoiceGroup(null, Choice.POPUP);
				// Each file-system root becomes one choice; the chosen root name is later joined
				// to the typed path with no separator added.
				Enumeration e = FileSystemRegistry.listRoots();
				while (e.hasMoreElements()) {
					String rootLoc = (String) e.nextElement();
					importLocations.append(rootLoc, null);
				}
				importForm.append(importLocations);
				importPathField = new TextField("Path and filename:",
						"knox.xml", 255, TextField.ANY);
				importForm.append(importPathField);

				importOkCommand = new Command("OK", Command.OK, 1);
				importForm.addCommand(importOkCommand);

				importCancelCommand = new Command("Cancel", Command.CANCEL, 1);
				importForm.addCommand(importCancelCommand);
				importForm.setCommandListener(this);
				importForm.setItemStateListener(this);
				display.setCurrent(importForm);
			} else {
				Form exportForm = new Form("MobileKnox - Export");
				StringItem information = new StringItem(null,
						"All entries are stored in an encrypted way. Please select location, path, and filename.");
				exportForm.append(information);

				information = new StringItem("Location:", null);
				exportForm.append(information);
				exportLocations = new ChoiceGroup(null, Choice.POPUP);
				Enumeration e = FileSystemRegistry.listRoots();
				while (e.hasMoreElements()) {
					String rootLoc = (String) e.nextElement();
					exportLocations.append(rootLoc, null);
				}
				exportForm.append(exportLocations);
				exportPathField = new TextField("Path and filename:",
						"knox.xml", 255, TextField.ANY);
				exportForm.append(exportPathField);

				exportOkCommand = new Command("OK", Command.OK, 1);
				exportForm.addCommand(exportOkCommand);

				exportCancelCommand = new Command("Cancel", Command.CANCEL, 1);
				exportForm.addCommand(exportCancelCommand);
				exportForm.setCommandListener(this);
				exportForm.setItemStateListener(this);
				display.setCurrent(exportForm);
			}
		}
		if (com == importCancelCommand) {
			display.setCurrent(entryList);
		}
		if (com == importOkCommand) {
			String path = importLocations.getString(importLocations
					.getSelectedIndex())
					+ importPathField.getString();
			// Import runs on its own thread, so commandAction returns before the file is read.
			ImportThread is = new ImportThread(display, this, path);
			is.start();
		}
		if (com == exportCancelCommand) {
			display.setCurrent(entryList);
		}
		if (com == exportOkCommand) {
			String path = exportLocations.getString(exportLocations
					.getSelectedIndex())
					+ exportPathField.getString();
			// Export likewise runs on its own thread, with the path built the same way as for
			// import.
			ExportThread es = new ExportThread(this, path);
			es.start();
		}
		if (com == checkUpdatesCommand) {
			CheckUpdatesForm cF = new CheckUpdatesForm(this);
			display.setCurrent(cF);
		}
		// Counts all records, removed ones included, and how many are removed or unsynced. The
		// stand-by alert has an almost unlimited timeout and stays current until the statistics
		// form or an error alert replaces it.
		if (com == statisticsCommand) {
			try {
				Alert al = new Alert("MobileKnox - Info",
						"Processing of data started. Please stand-by.", null,
						AlertType.INFO);
				al.setTimeout(Integer.MAX_VALUE);
				showAlert(al);
				int entries = 0;
				int entriesDeleted = 0;
				int entriesUnsynced = 0;
				RecordStore rs = RecordStore
						.openRecordStore("safe", true);
				RecordEnumeration renum = rs.enumerateRecords(null,
						null, false);
				while (renum.hasNextElement()) {
					int id = renum.nextRecordId();
					byte[] safeByte = rs.getRecord(id);
					ByteArrayInputStream bais = new ByteArrayInputStream(
							safeByte);
					DataInputStream dis = new DataInputStream(bais);
					EditableSafeElement entry = new EditableSafeElement(
							dis.readUTF(),
							decrypt(Codec.convert(masterPassword
									.getBytes("utf-8")), Codec
											.convert(dis.readUTF())),
							decrypt(Codec.convert(masterPassword
									.getBytes("utf-8")), Codec
									.convert(dis.readUTF())),
							dis.readLong(), dis.readLong(),
							dis.readLong(), dis.readBoolean(), id);
					entries++;
					if (entry.isRemoved())
						entriesDeleted++;
					// A record is unsynced when modified is later than synced. Example: modified
					// 1000 and synced 900 counts; equal times do not.
					if (entry.getModified() > entry.getSynced())
						entriesUnsynced++;
				}
				rs.closeRecordStore();
				StatisticsForm statistics = new StatisticsForm(this,
						entries, entriesUnsynced, entriesDeleted);
				display.setCurrent(statistics);
			} catch (RecordStoreException ex) {
				ex.printStackTrace();
				Alert al = new Alert("MobileKnox - Error", "Database error",
						null, AlertType.ERROR);
				al.setTimeout(Alert.FOREVER);
				showAlert(al);
			} catch (IOException ex) {
				ex.printStackTrace();
				Alert al = new Alert("MobileKnox - Error", "IO error",
						null, AlertType.ERROR);
				al.setTimeout(Alert.FOREVER);
				showAlert(al);
			}
		}
		if (com == synchronizeCommand) {
			SyncForm sF = new SyncForm(this);
			display.setCurrent(sF);
		}
		if (com == settingsCommand) {
			SettingsForm sF = new SettingsForm(this);
			display.setCurrent(sF);
		}
		if (com == goToCommand) {
			GoToForm gF = new GoToForm(this);
			display.setCurrent(gF);
		}
		if (com == activateCommand) {
			ActivationForm aF = new ActivationForm(this);
			display.setCurrent(aF);
		}
		if (com == aboutCommand) {
			AboutForm aF = new AboutForm(this);
			display.setCurrent(aF);
		}
	}
	
	/**
	 * Overwrites in place every record whose created time equals se's, keeping its record id, with
	 * se serialised by toRecord and so not encrypted. Unlike most store methods here it shows no
	 * alert and passes store and stream errors to the caller; with no match nothing changes.
	 */
	public final void updateElement(SafeElement se) throws RecordStoreException, IOException {
		RecordStore rs = RecordStore.openRecordStore("safe", true);
		RecordEnumeration renum = rs.enumerateRecords(null, null, false);
		while (renum.hasNextElement()) {
			int id = renum.nextRecordId();
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
			SafeElement stored = new SafeElement(dis.readUTF(), dis.readUTF(), dis.readUTF(),
					dis.readLong(), dis.readLong(), dis.readLong(), dis.readBoolean());
			if (stored.getCreated() == se.getCreated()) {
				byte[] toBeSaved = toRecord(se);
				rs.setRecord(id, toBeSaved, 0, toBeSaved.length);
			}
		}
		rs.closeRecordStore();
	}

	/**
	 * Reads the record at id, sets its synced time to now and writes it back at the same id;
	 * category, title and content round-trip through readUTF and writeUTF, so their stored form is
	 * kept. Errors go to the caller.
	 */
	public final void markSynchronized(int id) throws RecordStoreException, IOException {
		RecordStore rs = RecordStore.openRecordStore("safe", true);
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
		SafeElement se = new SafeElement(dis.readUTF(), dis.readUTF(), dis.readUTF(),
				dis.readLong(), dis.readLong(), dis.readLong(), dis.readBoolean(), id);
		se.setSynced(System.currentTimeMillis());
		byte[] toBeSaved = toRecord(se);
		rs.setRecord(id, toBeSaved, 0, toBeSaved.length);
		rs.closeRecordStore();
	}

	/**
	 * Collects distinct categories by reading only the first UTF field of each record, removed
	 * records included, and compares them with equals. The empty string is added first, so the
	 * result holds at least one element even when an error shows an alert instead.
	 */
	public final Vector getCategories() {
		Vector categories = new Vector();
		categories.addElement("");
		try {
			RecordStore rs = RecordStore.openRecordStore("safe", true);
			RecordEnumeration renum = rs.enumerateRecords(null, null, false);
			while (renum.hasNextElement()) {
				String category = new DataInputStream(new ByteArrayInputStream(
						rs.getRecord(renum.nextRecordId()))).readUTF();
				if (!categories.contains(category)) {
					categories.addElement(category);
				}
			}
			rs.closeRecordStore();
		} catch (RecordStoreException ex) {
			Alert al = new Alert("MobileKnox - Error",
					"Problem with opening the recordstore. "
							+ ex.getMessage() + "...", null, AlertType.ERROR);
			al.setTimeout(Alert.FOREVER);
			display.setCurrent(al);
		} catch (IOException ex) {
			Alert al = new Alert("MobileKnox - Error",
					"Problem with reading data from the recordstore. "
							+ ex.getMessage() + "...", null, AlertType.ERROR);
			al.setTimeout(Alert.FOREVER);
			display.setCurrent(al);
		}
		return categories;
	}

	/**
	 * Replaces password and digest together; later entry reads and writes use the new password as
	 * key, and getPasswordHash returns the new digest. Records already in the store are not
	 * re-encrypted by this method.
	 */
	public final void setMasterPassword(String masterPassword, String passwordHash) {
		this.masterPassword = masterPassword;
		this.passwordHash = passwordHash;
	}

	public final void showMainForm() {
		display.setCurrent(entryList);
	}

	public final AutoLogoutTimer getTimer() {
		return timer;
	}
	
	public final Display getDisplay() {
		return display;
	}

	/**
	 * Being synchronized, one thread's pair of setCurrent calls finishes before another thread's
	 * pair starts.
	 */
	public final synchronized void showAlert(Alert alert) {
		// both requests are queued in turn, so the alert shows over the list and returns to it
		display.setCurrent(entryList);
		display.setCurrent(alert);
	}

	/**
	 * Any edit in a form that registers this listener counts as activity and restarts the
	 * auto-logout timer, as commands do.
	 */
	public void itemStateChanged(Item item) {
		timer.restart();
	}

	/**
	 * Returns the string with every '\n' turned into a space and, only when one was found, queues
	 * a six-second info alert; other line-break characters such as '\r' are left as they are.
	 * Example: "a\nb" becomes "a b".
	 */
	public final String replaceNewlines(String string) {
		boolean hasNewlines = false;
		for (int i = 0; i < string.length(); i++) {
			if (string.charAt(i) == '\n') {
				hasNewlines = true;
			}
		}
		if (hasNewlines) {
			String newstring = string.replace('\n', ' ');
			final Alert al = new Alert("MobileKnox - Info", "Title contains new lines. New lines are replaced by spaces.", null, AlertType.INFO);
			al.setTimeout(6000);
			// asked for once the caller has asked for its next screen, so the info shows over it
			display.callSerially(new Runnable() {
				public void run() {
					display.setCurrent(al);
				}
			});
			return newstring;
		}
		return string;
	}
}

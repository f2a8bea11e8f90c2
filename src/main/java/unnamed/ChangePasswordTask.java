/*
 * Runs the master-password change as a task. The current password is checked against the stored
 * hash and the new one against its verification. Only then is each record of the safe store
 * rewritten under the new password, and the new hash saved and handed to the MIDlet. A failed
 * check puts the form back with a warning alert over it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import de.elsato.safe.ChangePasswordForm;
import de.elsato.safe.Safe;
import de.elsato.safe.SafeTask;

/**
 * Changes the master password: checks the current one and the verification, then re-encrypts
 * every entry of the safe under the new one and stores its hash.
 */
public final class ChangePasswordTask extends SafeTask {

	private ChangePasswordForm form;
	private String currentPassword;
	private String newPassword;
	private String verifyPassword;

	public ChangePasswordTask(Safe pSafe, ChangePasswordForm pForm, String pCurrentPassword,
			String pNewPassword, String pVerifyPassword) {
		super(pSafe);
		form = pForm;
		currentPassword = pCurrentPassword;
		newPassword = pNewPassword;
		verifyPassword = pVerifyPassword;
	}

	public final void run() {
		Display display = safe.getDisplay();
		String passwordHash = safe.getPasswordHash();
		String masterPassword;
		try {
			// The stored hash is the hex text of the SHA-256 of the password's UTF-8 bytes, so the
			// entered password is hashed and hex-encoded the same way before the compare.
			byte[] passwordByte = currentPassword
					.getBytes("utf-8");
			Digest sha = new DigestImpl();
			sha.update(passwordByte, 0, passwordByte.length);
			// DigestImpl writes 32 bytes, whose hex text is 64 characters.
			byte[] passwordHashByte = new byte[sha.getDigestSize()];
			sha.doFinal(passwordHashByte, 0);
			if (passwordHash.equals(new String(Codec
					.convert(passwordHashByte), "utf-8"))) {
				if (newPassword.equals(
						verifyPassword)) {
					// Records still hold ciphertext under the current password, so it is the key
					// for decrypting them.
					masterPassword = currentPassword;
					try {
						// Passing true creates the store if it is missing; an empty store leaves
						// the loop without turning once.
						RecordStore rs = RecordStore.openRecordStore(
								"safe", true);
						RecordEnumeration renum = rs.enumerateRecords(null,
								null, false);
						while (renum.hasNextElement()) {
							int id = renum.nextRecordId();
							byte[] safeByte = rs.getRecord(id);
							ByteArrayInputStream bais = new ByteArrayInputStream(
									safeByte);
							DataInputStream dis = new DataInputStream(bais);
							// Reads the record layout in its fixed order: category, hex title
							// ciphertext, hex content ciphertext, the created, modified and synced
							// times, then the removed mark. The write below keeps the same order.
							String category = dis.readUTF();
							String titleCrypt = dis.readUTF();
							String contentCrypt = dis.readUTF();
							long created = dis.readLong();
							long modified = dis.readLong();
							long synced = dis.readLong();
							boolean removed = dis.readBoolean();
							// The key handed to decrypt and encrypt is the hex encoding of the
							// password's UTF-8 bytes, not the raw password.
							String title = Safe.decrypt(
									Codec.convert(masterPassword
											.getBytes("utf-8")), Codec
											.convert(titleCrypt));
							String content = Safe.decrypt(
									Codec.convert(masterPassword
											.getBytes("utf-8")), Codec
											.convert(contentCrypt));
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(baos);
							dos.writeUTF(category);
							byte[] encTitle = Safe.encrypt(
									Codec.convert(newPassword
											.getBytes("utf-8")),
									title);
							dos.writeUTF(new String(Codec.convert(encTitle),
									"utf-8"));
							byte[] encContent = Safe.encrypt(
									Codec.convert(newPassword
											.getBytes("utf-8")),
									content);
							dos.writeUTF(new String(Codec
									.convert(encContent), "utf-8"));
							dos.writeLong(created);
							dos.writeLong(modified);
							dos.writeLong(synced);
							dos.writeBoolean(removed);
							byte[] toBeSaved = baos.toByteArray();
							// Each record is overwritten under its own id, so ids stay as they
							// were.
							rs.setRecord(id, toBeSaved, 0, toBeSaved.length);
						}
						rs.closeRecordStore();
					} catch (RecordStoreException ex) {
						Alert al = new Alert("MobileKnox - Error",
								"Problem with opening the recordstore. "
										+ ex.getMessage() + "...", null,
								AlertType.ERROR);
						al.setTimeout(Alert.FOREVER);
						display.setCurrent(al);
					} catch (IOException ex) {
						Alert al = new Alert(
								"MobileKnox - Error",
								"Problem with writing data into the recordstore. "
										+ ex.getMessage() + "...", null,
								AlertType.ERROR);
						al.setTimeout(Alert.FOREVER);
						display.setCurrent(al);
					}
					masterPassword = newPassword;
					byte[] newPasswordByte = newPassword
							.getBytes("utf-8");
					Digest newSha = new DigestImpl();
					newSha.update(newPasswordByte, 0, newPasswordByte.length);
					byte[] newPasswordHashByte = new byte[newSha
							.getDigestSize()];
					newSha.doFinal(newPasswordHashByte, 0);
					passwordHash = new String(Codec
							.convert(newPasswordHashByte), "utf-8");
					// The MIDlet receives the new password and hash before the hash is written to
					// the sha store.
					safe.setMasterPassword(masterPassword, passwordHash);
					try {
						RecordStore shaStore = RecordStore.openRecordStore(
								"sha", true);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						DataOutputStream daos = new DataOutputStream(baos);
						daos.writeUTF(passwordHash);
						byte[] toBeSaved = baos.toByteArray();
						// setRecord overwrites record 1, which must already exist; if it does not,
						// the RecordStoreException branch shows the error.
						shaStore.setRecord(1, toBeSaved, 0, toBeSaved.length);
						shaStore.closeRecordStore();
					} catch (RecordStoreException rse) {
						Alert al = new Alert("MobileKnox - Error",
								"Problem with opening the recordstore. "
										+ rse.getMessage() + "...", null,
								AlertType.ERROR);
						al.setTimeout(Alert.FOREVER);
						display.setCurrent(al);
					} catch (IOException ex) {
						Alert al = new Alert(
								"MobileKnox - Error",
								"Problem with writing the updated sha hash. "
										+ ex.getMessage() + "...", null,
								AlertType.ERROR);
						al.setTimeout(Alert.FOREVER);
						display.setCurrent(al);
					}
					safe.refreshEntries();
				} else {
					Alert al = new Alert(
							"MobileKnox - Warning",
							"\"New master password\" and \"verify new master password\" not equal. Please retry.",
							null, AlertType.WARNING);
					al.setTimeout(Alert.FOREVER);
					// The form is made current before the alert, so dismissing the alert returns
					// to the form.
					display.setCurrent(form);
					display.setCurrent(al);
				}
			} else {
				Alert al = new Alert("MobileKnox - Warning",
						"Current master password incorrect. Please retry.",
						null, AlertType.WARNING);
				al.setTimeout(Alert.FOREVER);
				display.setCurrent(form);
				display.setCurrent(al);
			}
		} catch (UnsupportedEncodingException ex) {
			Alert al = new Alert("MobileKnox - Error",
					"Problem with the encoding. " + ex.getMessage() + "...",
					null, AlertType.ERROR);
			al.setTimeout(Alert.FOREVER);
			display.setCurrent(form);
			display.setCurrent(al);
		}
	}

}

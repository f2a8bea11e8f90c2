package de.elsato.safe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.Codec;

/**
   * This class manages the unlocking key. 
   *
   */
public final class KeyManager 
{

	private static KeyManager instance = null;
	
	private boolean unlocked;
	
	private String key;

	/**
	 * This is the standard constructor of the class. It tries to load the
	 * variables from the internal RecordStore. If the RecordStore does not hold
	 * exactly two records, default variables are created and written to the RecordStore. 
	 *
	 */
	public KeyManager() {
		try {
			RecordStore rs = RecordStore.openRecordStore("key", true);
			int numRec = rs.getNumRecords();
			if (numRec != 2) {
				for (int i = 1; i <= numRec; i++) {
					rs.deleteRecord(i);
				}
				unlocked = false;
				key = new String();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				dos.writeBoolean(unlocked);
				byte[] data0 = bos.toByteArray();
				rs.addRecord(data0, 0, data0.length);

				ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
				DataOutputStream dos2 = new DataOutputStream(bos2);
				dos2.writeUTF(key);
				byte[] data = bos2.toByteArray();
				rs.addRecord(data, 0, data.length);
			}
			else {
				int nextRecID = rs.getNextRecordID();
				ByteArrayInputStream bis = new ByteArrayInputStream(rs.getRecord(nextRecID - 2));
                DataInputStream dis = new DataInputStream(bis);
				this.unlocked = dis.readBoolean();
		        
                ByteArrayInputStream bis2 = new ByteArrayInputStream(rs.getRecord(nextRecID - 1));
                DataInputStream dis2 = new DataInputStream(bis2);
				this.key = dis2.readUTF();
			}
		}
		
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This method accepts of fails a regular unlocking key. If the key
	 * is accepted the variables of the closure of the Key Manager class are
	 * stored in the RecordStore. 
	 * 
	 * @param key The regular unlocking key.
	 * @return Whether the key was accepted.
	 */
	public final boolean unlock(final String key) throws RecordStoreException, IOException {
		try {
			if (key.length() != 22) {
				return false;
			}
			String check = new String("Knox_Ver1");
			byte[] byteCheck = Codec.decode(key.getBytes("utf-8"));
			byte[] byteCheck2 = check.getBytes("utf-8");
			byte[] result = new byte[byteCheck2.length];
			byte[] mix = new byte[2];
			System.arraycopy(byteCheck, byteCheck.length - 2, mix, 0, 2);
			for (int i = 0; i < byteCheck2.length; i++) {
				byte help = (byte) (byteCheck[i] ^ byteCheck2[i]);
				result[i] =  (byte) (help ^ mix[i % 2]);
			}
			String result2 = new String(result, "utf-8");
			if (result2.startsWith("A") && result2.endsWith("V1") && result2.charAt(3) == '_') {
				this.unlocked = true;
				this.key = key;
				RecordStore rs = RecordStore.openRecordStore("key", true);

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				dos.writeBoolean(unlocked);
				byte[] data0 = bos.toByteArray();
				rs.setRecord(rs.getNextRecordID() - 2, data0, 0, data0.length);

				ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
				DataOutputStream dos2 = new DataOutputStream(bos2);
				dos2.writeUTF(this.key);
				byte[] data1 = bos2.toByteArray();
				rs.setRecord(rs.getNextRecordID() - 1, data1, 0, data1.length);
				rs.closeRecordStore();
				
				return true;
			}
		}
		catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
		return false;
	}
	
	public static synchronized KeyManager getInstance() {
		if (instance == null) {
			instance = new KeyManager();
		}
		return instance;
	}
	
	/**
	 * This method returns the status of the database wrt unlocking.
	 * 
	 * @return Status of the stored key.
	 */
	public final boolean isUnlocked() {
		return unlocked;
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}

}

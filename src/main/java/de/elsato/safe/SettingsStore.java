/*
 * getInstance lazily builds one SettingsStore. Its constructor either reads the eleven records
 * back or rebuilds the store with defaults, using a fresh DataOutputStream per value. Getters
 * return only the cached fields and never open the store. Each setter assigns its field and then
 * opens the store. It serializes that one value and overwrites its record at a fixed distance
 * below getNextRecordID. Reads and writes therefore rely on the records having been added in the
 * constructor's order, with no record added after them.
 */
package de.elsato.safe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Singleton that holds eight boolean flags, a server address, the sync mode and the language. Each value is kept as its own record
 * in the "settings" record store. The fields act as a cache, and every setter writes its value
 * through to the store straight away.
 */
public final class SettingsStore
{

    /**
     * Checked by LogoutTimerTask.run to choose between the logout warning and a plain timer
     * restart. Stored as a one-byte record at next ID minus 11.
     */
    private boolean autoLogout;
    /**
     * This flag and the six that follow are stored in declaration order at next ID minus 10 down
     * to minus 4.
     */
    private boolean goTo;
    private boolean changeMasterPassword;
    private boolean manageEntries;
    private boolean checkForUpdates;
    private boolean importExport;
    private boolean statistics;
    private boolean synchronization;
    /**
     * This string and the two below are written with writeUTF at next ID minus 3, minus 2 and
     * minus 1.
     */
    private String serverAddress;
    private String syncMode;
    private String language;
    /**
     * Null until the first getInstance. Never reset, so an instance whose constructor failed stays
     * cached.
     */
    private static SettingsStore instance;

    /**
     * Runs once, from getInstance. Either branch leaves all eleven fields filled from the same
     * record layout.
     */
    private SettingsStore()
    {
        try
        {
            // Passing true creates the store if it is absent. On a first launch it has 0 records
            // and takes the rebuild branch.
            RecordStore recordStore = RecordStore.openRecordStore("settings", true);
            // The layout is exactly eleven records. Any other count, including the 0 of a freshly
            // created store, makes the code discard the store and write defaults. A new setting
            // needs this count and every offset below changed together.
            if(recordStore.getNumRecords() != 11)
            {
                // MIDP refuses to delete a record store that is still open, so it is closed before
                // deleteRecordStore.
                recordStore.closeRecordStore();
                // Deleting and recreating the store makes its record IDs start again at 1, so the
                // eleven records below get IDs 1 to 11.
                RecordStore.deleteRecordStore("settings");
                recordStore = RecordStore.openRecordStore("settings", true);
                // Defaults: every flag is false, the server address is "undefined", DirectSync and English.
                autoLogout = false;
                goTo = false;
                changeMasterPassword = false;
                manageEntries = false;
                checkForUpdates = false;
                importExport = false;
                statistics = false;
                synchronization = false;
                serverAddress = new String("undefined");
                syncMode = new String("DirectSync");
                language = new String("English");
                // Each value goes into its own stream and record. The order of these addRecord
                // calls fixes the offsets used by the reads and setters: autoLogout sits at next
                // ID minus 11 and language at next ID minus 1.
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                // writeBoolean writes a single byte, 1 for true and 0 for false, so each flag
                // record is one byte long.
                dataOutputStream.writeBoolean(autoLogout);
                byte data[] = byteArrayOutputStream.toByteArray();
                // addRecord returns the new ID, which is not kept. Positions come only from the
                // order of these calls.
                recordStore.addRecord(data, 0, data.length);
                // A new stream for each value stops earlier bytes from being copied into later
                // records.
                byteArrayOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeBoolean(goTo);
                data = byteArrayOutputStream.toByteArray();
                recordStore.addRecord(data, 0, data.length);
                byteArrayOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeBoolean(changeMasterPassword);
                data = byteArrayOutputStream.toByteArray();
                recordStore.addRecord(data, 0, data.length);
                byteArrayOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeBoolean(manageEntries);
                data = byteArrayOutputStream.toByteArray();
                recordStore.addRecord(data, 0, data.length);
                byteArrayOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeBoolean(checkForUpdates);
                data = byteArrayOutputStream.toByteArray();
                recordStore.addRecord(data, 0, data.length);
                byteArrayOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeBoolean(importExport);
                data = byteArrayOutputStream.toByteArray();
                recordStore.addRecord(data, 0, data.length);
                byteArrayOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeBoolean(statistics);
                data = byteArrayOutputStream.toByteArray();
                recordStore.addRecord(data, 0, data.length);
                byteArrayOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeBoolean(synchronization);
                data = byteArrayOutputStream.toByteArray();
                recordStore.addRecord(data, 0, data.length);
                byteArrayOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                // writeUTF stores a two-byte length before the modified UTF-8 bytes. An address longer
                // than 65535 encoded bytes throws here.
                dataOutputStream.writeUTF(serverAddress);
                data = byteArrayOutputStream.toByteArray();
                recordStore.addRecord(data, 0, data.length);
                byteArrayOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeUTF(syncMode);
                data = byteArrayOutputStream.toByteArray();
                recordStore.addRecord(data, 0, data.length);
                byteArrayOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeUTF(language);
                data = byteArrayOutputStream.toByteArray();
                recordStore.addRecord(data, 0, data.length);
            } else
            {
                // Records are addressed relative to the next ID. With IDs 1 to 11 the next ID is
                // 12, so 12-11=1 is autoLogout and 12-1=11 is language. This only holds while the
                // eleven settings are the last eleven records ever added.
                int ri = recordStore.getNextRecordID();
                // Each getRecord returns that record's bytes. An ID that does not exist throws
                // InvalidRecordIDException, which stops loading at that record and lands in the
                // catch below.
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(ri-11));
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                // readBoolean yields true for any non-zero byte. An empty record throws
                // EOFException instead.
                autoLogout = dataInputStream.readBoolean();
                byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(ri-10));
                dataInputStream = new DataInputStream(byteArrayInputStream);
                goTo = dataInputStream.readBoolean();
                byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(ri-9));
                dataInputStream = new DataInputStream(byteArrayInputStream);
                changeMasterPassword = dataInputStream.readBoolean();
                byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(ri-8));
                dataInputStream = new DataInputStream(byteArrayInputStream);
                manageEntries = dataInputStream.readBoolean();
                byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(ri-7));
                dataInputStream = new DataInputStream(byteArrayInputStream);
                checkForUpdates = dataInputStream.readBoolean();
                byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(ri-6));
                dataInputStream = new DataInputStream(byteArrayInputStream);
                importExport = dataInputStream.readBoolean();
                byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(ri-5));
                dataInputStream = new DataInputStream(byteArrayInputStream);
                statistics = dataInputStream.readBoolean();
                byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(ri-4));
                dataInputStream = new DataInputStream(byteArrayInputStream);
                synchronization = dataInputStream.readBoolean();
                byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(ri-3));
                dataInputStream = new DataInputStream(byteArrayInputStream);
                // readUTF reads the two-byte length first. The default "undefined" is stored as 11
                // bytes: length 9 followed by nine characters.
                serverAddress = dataInputStream.readUTF();
                byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(ri-2));
                dataInputStream = new DataInputStream(byteArrayInputStream);
                syncMode = dataInputStream.readUTF();
                byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(ri-1));
                dataInputStream = new DataInputStream(byteArrayInputStream);
                language = dataInputStream.readUTF();
            }
            // Reached after either branch when no exception occurred.
            recordStore.closeRecordStore();
        }
        catch(Exception e)
        {
            // A failure is only printed. Fields not yet assigned keep their Java defaults: false,
            // and null for serverAddress. The instance is still created and cached.
            e.printStackTrace();
        }
    }

    /**
     * synchronized so that concurrent first calls cannot build two instances and run the
     * delete-and-rebuild twice.
     */
    public static synchronized SettingsStore getInstance()
    {
        if(instance == null)
            instance = new SettingsStore();
        return instance;
    }

    /**
     * Like every getter here, it returns the cached value without touching the store. After a
     * failed constructor the flags read false and unassigned strings read null.
     */
    public final boolean isAutoLogout()
    {
        return autoLogout;
    }

    /**
     * The field is assigned before the store is opened. If opening or writing then throws, the
     * cached value has already changed while the stored one has not.
     */
    public final void setAutoLogout(boolean autoLogout)
        throws RecordStoreException, IOException
    {
        try
        {
            this.autoLogout = autoLogout;
            // If the store has been deleted, true recreates it empty. Its next ID is then 1, and
            // 1-11 = -10 is no valid ID, so setRecord throws InvalidRecordIDException.
            RecordStore recordStore = RecordStore.openRecordStore("settings", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeBoolean(this.autoLogout);
            byte data[] = byteArrayOutputStream.toByteArray();
            int ri = recordStore.getNextRecordID();
            // setRecord replaces data under an existing ID without allocating a new one, so the
            // next ID and all offsets stay unchanged. Minus 11 is the first record written,
            // autoLogout.
            recordStore.setRecord(ri-11, data, 0, data.length);
            recordStore.closeRecordStore();
        }
        catch(Throwable t)
        {
            // Record store and I/O exceptions reach the caller unchanged.
            throw sneakyThrow(t);
        }
    }

    public final boolean isGoTo()
    {
        return goTo;
    }

    /**
     * Same pattern as setAutoLogout with a different field and offset. With IDs 1 to 11 the next
     * ID is 12, and 12-10 = 2.
     */
    public final void setGoTo(boolean goTo)
        throws RecordStoreException, IOException
    {
        try
        {
            this.goTo = goTo;
            RecordStore recordStore = RecordStore.openRecordStore("settings", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeBoolean(this.goTo);
            byte data[] = byteArrayOutputStream.toByteArray();
            int ri = recordStore.getNextRecordID();
            // Minus 10 is the second record, goTo.
            recordStore.setRecord(ri-10, data, 0, data.length);
            recordStore.closeRecordStore();
        }
        catch(Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    public final boolean isChangeMasterPassword()
    {
        return changeMasterPassword;
    }

    /**
     * Same write-through pattern. With next ID 12 the record is 12-9 = 3.
     */
    public final void setChangeMasterPassword(boolean changeMasterPassword)
        throws RecordStoreException, IOException
    {
        try
        {
            this.changeMasterPassword = changeMasterPassword;
            RecordStore recordStore = RecordStore.openRecordStore("settings", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeBoolean(this.changeMasterPassword);
            byte data[] = byteArrayOutputStream.toByteArray();
            int ri = recordStore.getNextRecordID();
            // Minus 9 is the third record, changeMasterPassword.
            recordStore.setRecord(ri-9, data, 0, data.length);
            recordStore.closeRecordStore();
        }
        catch(Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    public final boolean isManageEntries()
    {
        return manageEntries;
    }

    /**
     * Same write-through pattern. With next ID 12 the record is 12-8 = 4.
     */
    public final void setManageEntries(boolean manageEntries)
        throws RecordStoreException, IOException
    {
        try
        {
            this.manageEntries = manageEntries;
            RecordStore recordStore = RecordStore.openRecordStore("settings", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeBoolean(this.manageEntries);
            byte data[] = byteArrayOutputStream.toByteArray();
            int ri = recordStore.getNextRecordID();
            // Minus 8 is the fourth record, manageEntries.
            recordStore.setRecord(ri-8, data, 0, data.length);
            recordStore.closeRecordStore();
        }
        catch(Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    public final boolean isCheckForUpdates()
    {
        return checkForUpdates;
    }

    /**
     * Same write-through pattern. With next ID 12 the record is 12-7 = 5.
     */
    public final void setCheckForUpdates(boolean checkForUpdates)
        throws RecordStoreException, IOException
    {
        try
        {
            this.checkForUpdates = checkForUpdates;
            RecordStore recordStore = RecordStore.openRecordStore("settings", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeBoolean(this.checkForUpdates);
            byte data[] = byteArrayOutputStream.toByteArray();
            int ri = recordStore.getNextRecordID();
            // Minus 7 is the fifth record, checkForUpdates.
            recordStore.setRecord(ri-7, data, 0, data.length);
            recordStore.closeRecordStore();
        }
        catch(Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    public final boolean isImportExport()
    {
        return importExport;
    }

    /**
     * Same write-through pattern. With next ID 12 the record is 12-6 = 6.
     */
    public final void setImportExport(boolean importExport)
        throws RecordStoreException, IOException
    {
        try
        {
            this.importExport = importExport;
            RecordStore recordStore = RecordStore.openRecordStore("settings", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeBoolean(this.importExport);
            byte data[] = byteArrayOutputStream.toByteArray();
            int ri = recordStore.getNextRecordID();
            // Minus 6 is the sixth record, importExport.
            recordStore.setRecord(ri-6, data, 0, data.length);
            recordStore.closeRecordStore();
        }
        catch(Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    public final boolean isStatistics()
    {
        return statistics;
    }

    /**
     * Same write-through pattern. With next ID 12 the record is 12-5 = 7.
     */
    public final void setStatistics(boolean statistics)
        throws RecordStoreException, IOException
    {
        try
        {
            this.statistics = statistics;
            RecordStore recordStore = RecordStore.openRecordStore("settings", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeBoolean(this.statistics);
            byte data[] = byteArrayOutputStream.toByteArray();
            int ri = recordStore.getNextRecordID();
            // Minus 5 is the seventh record, statistics.
            recordStore.setRecord(ri-5, data, 0, data.length);
            recordStore.closeRecordStore();
        }
        catch(Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    public final boolean isSynchronization()
    {
        return synchronization;
    }

    /**
     * Same write-through pattern. With next ID 12 the record is 12-4 = 8.
     */
    public final void setSynchronization(boolean synchronization)
        throws RecordStoreException, IOException
    {
        try
        {
            this.synchronization = synchronization;
            RecordStore recordStore = RecordStore.openRecordStore("settings", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeBoolean(this.synchronization);
            byte data[] = byteArrayOutputStream.toByteArray();
            int ri = recordStore.getNextRecordID();
            // Minus 4 is the eighth record, synchronization.
            recordStore.setRecord(ri-4, data, 0, data.length);
            recordStore.closeRecordStore();
        }
        catch(Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    public final String getServerAddress()
    {
        return serverAddress;
    }

    /**
     * With next ID 12 the record is 12-3 = 9. setRecord accepts data of a different length from
     * the old record, so addresses of any encodable length fit.
     */
    public final void setServerAddress(String serverAddress)
        throws RecordStoreException, IOException
    {
        try
        {
            this.serverAddress = serverAddress;
            RecordStore recordStore = RecordStore.openRecordStore("settings", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // writeUTF throws NullPointerException for a null address, and that exception is rethrown
            // to the caller. The field has already been set to null by then.
            dataOutputStream.writeUTF(this.serverAddress);
            byte data[] = byteArrayOutputStream.toByteArray();
            int ri = recordStore.getNextRecordID();
            // Minus 3 is the ninth record, the server address.
            recordStore.setRecord(ri-3, data, 0, data.length);
            recordStore.closeRecordStore();
        }
        catch(Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    public final String getSyncMode()
    {
        return syncMode;
    }

    /**
     * Has no try block, so the declared RecordStoreException and IOException, and any unchecked
     * exception, propagate directly. With next ID 12 the record is 12-2 = 10.
     */
    public final void setSyncMode(String syncMode)
        throws RecordStoreException, IOException
    {
        this.syncMode = syncMode;
        RecordStore recordStore = RecordStore.openRecordStore("settings", true);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        // A null sync mode throws NullPointerException here, after the field has already been set
        // to null.
        dataOutputStream.writeUTF(this.syncMode);
        byte data[] = byteArrayOutputStream.toByteArray();
        int ri = recordStore.getNextRecordID();
        // Minus 2 is the tenth record, the sync mode.
        recordStore.setRecord(ri-2, data, 0, data.length);
        recordStore.closeRecordStore();
    }

    public final String getLanguage()
    {
        return language;
    }

    /**
     * Same direct-throw form as setSyncMode. With next ID 12 the record is 12-1 = 11.
     */
    public final void setLanguage(String language)
        throws RecordStoreException, IOException
    {
        this.language = language;
        RecordStore recordStore = RecordStore.openRecordStore("settings", true);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        // As with the sync mode, a null language fails here after the field has been assigned.
        dataOutputStream.writeUTF(this.language);
        byte data[] = byteArrayOutputStream.toByteArray();
        int ri = recordStore.getNextRecordID();
        // Minus 1 is the last record, the language.
        recordStore.setRecord(ri-1, data, 0, data.length);
        recordStore.closeRecordStore();
    }

    // Rethrows checked record store and I/O exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked and erased, so the original throwable is thrown unchanged
        // whatever its type. The RuntimeException return type lets callers write throw
        // sneakyThrow(t), so the compiler treats their catch blocks as ending there.
        throw (T) thrown;
    }

}

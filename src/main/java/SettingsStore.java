/*
 * Keeps two integers, progress and settings, in one record of the MOSSettings record store,
 * written as two big-endian ints. The constructor opens or creates the store, sets defaults and
 * then loads, so a new store is seeded with those defaults. save later overwrites that same
 * record. settings packs a flag in its tens place and a digit value in its units; progress packs
 * three decimal digits addressed by index 0 to 2. Failures are rethrown as a plain Exception
 * without the cause.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SettingsStore {

	public RecordStore store = null;

    public int recordId;

	public int settings;
   
    public int progress;
    
     
    public SettingsStore() throws Exception {
        try {
            store = RecordStore.openRecordStore("MOSSettings", true);
        } catch (Exception e) {
            throw new Exception();
        }       
        resetDefaults();
        load();
    }

     private final void resetDefaults()  {
        progress = 0;
        // 10 means the flag is set and the value is 0.
        settings = 10;
    }


    
	public final void load() throws Exception {
        DataInputStream dataIn = null;
        
        byte record[];
                
        if (store == null) return ;
        
        try {
            if (store.getNumRecords() == 0) { // Новый файл настроек 

                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            
                DataOutputStream dataOut = new DataOutputStream(buffer);
                try {
                    dataOut.writeInt(progress);
                    dataOut.writeInt(settings);
                } catch (IOException e) { 
                    throw new Exception(); 
                }
         
                record = buffer.toByteArray();
                recordId = store.addRecord(record, 0, record.length);
            } else {
                // getNextRecordID gives the ID the next added record would get, so one less is
                // taken as the most recently added record.
                recordId = store.getNextRecordID();
                if (recordId > 0) --recordId;
                record = store.getRecord(recordId);
                if (record != null) {
                    ByteArrayInputStream buffer = new ByteArrayInputStream(record);
                    dataIn = new DataInputStream(buffer);
                    progress = dataIn.readInt();
                    settings = dataIn.readInt();
                } else resetDefaults();
           }
        } catch (Exception e) { 
            throw new Exception();
        }
    }
	
   public final void setDigit(int digit, int index) {
        switch(index) {
            // Index 0 is units, 1 tens and 2 hundreds; for example 352 with digit 7 at index 1
            // becomes 300 + 70 + 2 = 372.
            case 0: progress = ((progress / 10) * 10) + digit; break;
            case 1: progress = ((progress / 100) * 100) + (digit * 10) + (progress % 10); break;
            case 2: progress = (progress % 100) + (100 * digit); break;
        }
    }
        
    public final void setValue(int value) {
        // value should be 0 to 9; a larger one carries into the flag digit, for example
        // setValue(12) on 10 gives 22.
        settings = ((settings / 10) * 10) + value;
    }
    
	public final void setFlag(boolean value) {
        settings = (value ? 10 : 0) + (settings % 10);
    }
    
	public final boolean isFlagSet() {
        return (settings > 9);
     }
       
	public final int getValue() {
        return settings % 10;
     }
    
	public final boolean isAtLeast(int value, int index) {
        // Any value of 4 or more counts as reached whatever the digit holds; an unknown index also
        // returns true.
        if (value >= 4) return true;
        switch(index) {
            case 0: return (progress % 10 >= value);
            case 1: return (((progress / 10) % 10) >= value);
            case 2: return (progress / 100) >= value;
        }
        return true;
    }
    
    public final void save() throws Exception {
        if (store == null) return ;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(buffer);
        try {
            dataOut.writeInt(progress);
            dataOut.writeInt(settings);
        } catch (IOException e) { 
            throw new Exception(); 
        }
        byte [] record = buffer.toByteArray();
        try {
            // Overwrites the record chosen by load, which the constructor has already run.
            store.setRecord(recordId, record, 0, record.length);
        } catch (RecordStoreException e) {        
            throw new Exception();
        }
    }
}

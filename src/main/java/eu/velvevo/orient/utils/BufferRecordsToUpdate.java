package eu.velvevo.orient.utils;

import com.orientechnologies.orient.core.record.ORecordInternal;

import eu.velvevo.orient.IDatabase;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * Records to save or delete, collected during an operation and written once at its end.
 */
public class BufferRecordsToUpdate<R extends ORecordInternal<?>> {

  public static enum RecordOperation {
    save,
    delete
  }

  /** Records in order of addition, and their operation (a deletion wins over a save). */
  protected final ArrayList<R> fRecords = new ArrayList<>();
  /**
   * Matching is by identity, so equal but distinct record objects are separate entries.
   */
  protected final IdentityHashMap<R, RecordOperation> fOperations = new IdentityHashMap<>();

  public void addRecord(R pRecord, RecordOperation pOperation) {
    // A null record is ignored.
    if(pRecord == null) return;
    RecordOperation vKnown = fOperations.get(pRecord);
    if(vKnown == null) {
      fRecords.add(pRecord);
      fOperations.put(pRecord, pOperation);
    } else if(pOperation == RecordOperation.delete) {
      fOperations.put(pRecord, pOperation);
    }
  }

  public boolean isEmpty() {
    return fRecords.isEmpty();
  }

  /**
   * Saves or deletes the records with pDb, then empties the buffer.
   */
  public void flush(IDatabase pDb) {
    for(R vRecord : fRecords) {
      if(fOperations.get(vRecord) == RecordOperation.delete) {
        // A record that was never stored (invalid identity) is neither deleted nor saved.
        if(vRecord.getIdentity().isValid()) pDb.delete(vRecord);
      } else {
        pDb.save(vRecord);
      }
    }
    // The buffer is emptied only when every write succeeds. If one throws, all records stay,
    // including those already written.
    fRecords.clear();
    fOperations.clear();
  }
}

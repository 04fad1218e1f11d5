package eu.velvevo.wspodb.config;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.engine.Database;
import eu.velvevo.orient.manager.index.IIndexMonoDbMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;

/** Keeps the indexes of the database workspaces (scIds, aliases) as the values they index are persisted. */
public class WspOdbIndexes {

  /**
   * pKey, a value of pRecord, is persisted (or removed if pRemoved): the index pMgrKey of the database
   * (if it has one) gives pRecord for pKey (or loses pKey if it gave pRecord).
   */
  @SuppressWarnings("unchecked")
  public static void onPersist(String pMgrKey, String pKey, IRecordStruct<?> pRecord, boolean pRemoved) {
    IDatabase vDb = pRecord.getDb();
    IIndexMonoDbMgr<String, ORID> vIndex = vDb != null ? (IIndexMonoDbMgr<String, ORID>) vDb.getManager(pMgrKey) : null;
    // When there is no database, no manager under pMgrKey, or the key is null or empty, nothing is
    // indexed or unindexed.
    if (vIndex == null || pKey == null || pKey.isEmpty()) return;
    if (pRemoved) {
      // The key is removed only while the index still gives this record. Another record that has
      // since taken the same key keeps its entry.
      if (pRecord.getIdentity().equals(vIndex.get(pKey))) vIndex.remove(pKey);
    } else if (pRecord.getIdentity().isPersistent()) {
      // No write happens when the index already holds this RID. A copy is stored, so the entry
      // does not follow later changes of the identity object of the record.
      if (!pRecord.getIdentity().equals(vIndex.get(pKey))) vIndex.put(pKey, pRecord.getIdentity().copy());
    } else if (vDb instanceof Database) {
      ((Database) vDb).runWhenPersistent(pRecord, () -> vIndex.put(pKey, pRecord.getIdentity().copy()));
    }
  }
}

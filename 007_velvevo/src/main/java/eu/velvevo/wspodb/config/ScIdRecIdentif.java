/*
 * Resolves references starting with "id:" or "id." by looking up the rest of the string in the
 * ScId index manager and loading the record it maps to.
 */
package eu.velvevo.wspodb.config;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.record.ORecordInternal;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.manager.index.IIndexMonoDbMgr;
import eu.velvevo.orient.service.odbdriver.IRecordIdentifier;

public class ScIdRecIdentif implements IRecordIdentifier{

  @Override
  public boolean handleRef(String pRefRecord){
    return pRefRecord.startsWith("id:") || pRefRecord.startsWith("id.");
  }

  @SuppressWarnings("unchecked")
  @Override
  public ORecordInternal<?> getRecordByRef(String pRefRecord, IDatabase pDb){
    IIndexMonoDbMgr<String, ORID> vIdx = (IIndexMonoDbMgr<String, ORID>) pDb.getManager(WspOdbSchema.MGRKEY_SCIDINDEX);
    // Both accepted prefixes are three characters long, so substring(3) drops either one, e.g.
    // "id:abc" and "id.abc" both look up "abc".
    return (ORecordInternal<?>) pDb.load(vIdx.get(pRefRecord.substring(3)));
  }

}

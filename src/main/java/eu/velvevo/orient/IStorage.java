package eu.velvevo.orient;

import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.storage.OStorage;
import com.orientechnologies.orient.core.storage.OStorageOperationResult;
import com.orientechnologies.orient.core.storage.ORecordCallback;

/**
 * The storage of a driver's database.
 */
public interface IStorage extends OStorage {

  /**
   * The driver whose databases all share this storage and its transaction listeners.
   */
  IDbDriver getDriver();

  /**
   * Deletes a record from the storage directly, whatever it holds.
   */
  OStorageOperationResult<Boolean> deleteRecord(ORecordId pRid, int pVersion, int pMode, ORecordCallback<Boolean> pCallback);

  /**
   * Checks the files of the storage (clusters and data segments) and appends a report.
   * 
   * @param pOptions name / value pairs, see the implementation.
   */
  void checkStorage(Appendable pReport, Object... pOptions) throws Exception;
}

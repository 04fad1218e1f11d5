/*
 * Service view of a database driver, plus lookup of a record from a textual reference in a
 * database.
 */
package eu.velvevo.orient.service.odbdriver;

import com.orientechnologies.orient.core.record.ORecordInternal;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;

public interface ISvcDbDriver {
  IDbDriver getDbDriver();
  
  ORecordInternal<?> getRecordByRef(String pRefRecord, IDatabase pDb);
}

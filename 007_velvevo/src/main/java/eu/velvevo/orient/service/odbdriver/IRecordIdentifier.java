/*
 * Resolves one form of textual record reference: handleRef claims a string, then getRecordByRef
 * loads it from the database.
 */
package eu.velvevo.orient.service.odbdriver;

import com.orientechnologies.orient.core.record.ORecordInternal;

import eu.velvevo.orient.IDatabase;

public interface IRecordIdentifier
{
  boolean handleRef(String pRefRecord);
  
  ORecordInternal<?> getRecordByRef(String pRefRecord, IDatabase pDb);
  
}

/*
 * Handles references written as '#' followed by a record id, loading the record once the leading
 * '#' is dropped.
 */
package eu.velvevo.orient.service.odbdriver;

import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.record.ORecordInternal;

import eu.velvevo.orient.IDatabase;

public class RidRecIdentif implements IRecordIdentifier
{

  @Override
  public boolean handleRef(String pRefRecord)
  {
    // An empty reference throws, since charAt(0) needs at least one character.
    return pRefRecord.charAt(0) == '#';
  }

  @Override
  public ORecordInternal<?> getRecordByRef(String pRefRecord, IDatabase pDb)
  {
    // For example '#12:5' is loaded through an ORecordId built from '12:5'.
    return (ORecordInternal<?>) pDb.load(new ORecordId(pRefRecord.substring(1)));
  }

}

package eu.velvevo.orient.utils.collection;

import com.orientechnologies.orient.core.record.ORecordInternal;

/**
 * Selects records, e.g. in an export of a cluster.
 */
public interface IRecordFilter {

  /**
   * True keeps pRecord, false leaves it out.
   */
  boolean acceptRecord(ORecordInternal<?> pRecord);
}

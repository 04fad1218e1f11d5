package eu.velvevo.orient.recordstruct;

import com.orientechnologies.orient.core.record.ORecordInternal;

/**
 * An OrientDB record whose body is a tree of values: a root value, then the reverse links
 * collections pointing to the record.
 */
public interface IRecordStruct<V extends IValue<?>> extends ORecordInternal<byte[]>, IValueOwnerAware {

  /** Record type byte of these records in the storage. */
  byte RECORD_TYPE = 's';

  /**
   * @return the root value (decoded on first access), or null.
   */
  <RET extends V> RET getValue();

  /**
   * Replaces the root value; the record becomes dirty.
   */
  <RET extends V> RET setValue(RET pValue);

  /**
   * @return the reverse links collection of the given struct held by this record, or null.
   */
  <RET extends IValue<?>> RET getRevLinks(IStruct<?> pRevLinksStruct);

  /**
   * Same as {@link #getRevLinks(IStruct)}, creating the collection if needed.
   */
  <RET extends IValue<?>> RET getOrCreateRevLinks(IStruct<?> pRevLinksStruct);

  /**
   * Access to the whole tree of values.
   */
  public interface IRecordStructInternal {

    /**
     * Visits the root value then the reverse links collections.
     */
    IValueVisitor.Result accept(IValueVisitor pVisitor);

    /**
     * Dispatches an event to the root value and the reverse links collections.
     */
    void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams);
  }
}

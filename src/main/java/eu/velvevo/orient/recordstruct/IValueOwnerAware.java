package eu.velvevo.orient.recordstruct;

import eu.velvevo.orient.IDatabase;

/**
 * Holder of values: a record or a value containing other values. A value asks its owner for the
 * database and the record it belongs to, and tells it when it has changed.
 */
public interface IValueOwnerAware {

  /**
   * @return the database of the main record, or null for a value not attached to a record.
   */
  IDatabase getDb();

  /**
   * @return the record at the top of the owner chain, or null.
   */
  <RET extends IRecordStruct<?>> RET getMainRecord();

  /**
   * Called by an owned value when it becomes dirty; the owner becomes dirty too, up to the record.
   */
  void onChildDirty();
}

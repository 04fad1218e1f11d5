package eu.velvevo.orient.recordstruct.link;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.utils.BufferRecordsToUpdate;

/**
 * Redirects a link to another linked record, for a kind of link.
 */
public interface ISwitchLinkedManager {

  /**
   * @param pLink the link to redirect.
   * @param pNewLinked the new linked record.
   * @param pRecordsToUpdate collects the records to save or delete.
   */
  void switchLinked(ILink pLink, IRecordStruct<IValue<?>> pNewLinked, BufferRecordsToUpdate<IRecordStruct<IValue<?>>> pRecordsToUpdate, Object... pOptions);
}

package eu.velvevo.orient.recordstruct.link;

import eu.velvevo.orient.recordstruct.IStruct;

/**
 * Struct of link values.
 */
public interface IStructLink<V extends IValueLink> extends IStruct<V> {

  /**
   * Makes the links bidirectional: each link is recorded in the reverse links collection of struct
   * pRevLinksStruct of the linked record.
   */
  <RET extends IStructLink<?>> RET setBidirLink(IStruct<?> pRevLinksStruct, IValueLink.OnLinkedDeletion pOnLinkedDeletion);

  /**
   * @return the struct of the reverse links collections, null for a one-way link.
   */
  IStruct<?> getRevLinksStruct();

  /**
   * What becomes of the links when the linked record is deleted, as given to setBidirLink.
   */
  IValueLink.OnLinkedDeletion getOnLinkedDeletion();

  /**
   * @return true if the linked records are slaves of the links (deleted when unlinked).
   */
  boolean isLinkedSlave();
}

package eu.velvevo.orient.recordstruct.link;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;

/**
 * A link value: it points to a record. A bidirectional link is also recorded in the reverse links
 * of the linked record (see {@link IStructLink#getRevLinksStruct()}), updated when the record holding
 * the link is saved.
 */
public interface IValueLink extends IValue<ILink>, ILink {

  /**
   * What becomes of the links to a record which is deleted.
   */
  public static enum OnLinkedDeletion {
    /** The link values are removed from the linker records. */
    removeLinkValue
  }

  /**
   * @return the linked record, or null if there is none or it does not exist.
   */
  <RET extends IRecordStruct<?>> RET getLinked();

  /**
   * For a bidirectional link the reverse links of the old and new linked records change only when
   * the linker record is saved.
   */
  void setLinkedId(ORID pLinkedId);

  void setLinked(IRecordStruct<?> pLinked);

  /**
   * A bidirectional link is mirrored in the reverse links collection of the linked record.
   */
  boolean isBiDirectional();

  /**
   * For the next save only, whether the linked record is a slave of the link: a slave is deleted
   * when it is unlinked (link removed or changed).
   */
  void setLinkedIsSlaveForNextSave(boolean pSlave);

  /**
   * Removes this value from its owner (list, map), or clears the link when the owner holds it in a
   * field.
   */
  void removeValue();

  /**
   * @return true if pLink (typically a reverse link entry) matches this link: same linker, linked
   *         record and properties.
   */
  boolean isLinkValueBindedWith(ILink pLink);
}

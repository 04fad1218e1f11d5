package eu.velvevo.orient.recordstruct.link;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;

/**
 * A link from a record (the linker) to another (the linked), as held by a link value or seen from
 * the reverse links of the linked record.
 */
public interface ILink {

  /** RID of the record holding the link value. */
  ORID getLinkerId();

  /** RID of the linked record, null if none. */
  ORID getLinkedId();

  /** Struct of the link value. */
  IStruct<?> getLinkStruct();

  /** Properties of the link, null if none. */
  IValue<?> getLinkProperties();

  /**
   * @return the link value in the linker record.
   */
  <RET extends IValueLink> RET getLinkValueInLinker();

  <T> T getAdapted(Class<T> pInterface);
}

package eu.velvevo.orient.recordstruct.link;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.Struct;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Struct of link values of a class (with a no-arg constructor).
 */
public class StructLink<V extends IValueLink> extends Struct<V> implements IStructLink<V> {

  /** Link struct of each reverse links struct. */
  protected static final Map<IStruct<?>, IStructLink<?>> sLinkStructByRevLinks = new ConcurrentHashMap<>();

  /**
   * Null for a one-way link; set together with fOnLinkedDeletion by setBidirLink.
   */
  protected IStruct<?> fRevLinksStruct;
  protected IValueLink.OnLinkedDeletion fOnLinkedDeletion;
  /**
   * False unless setLinkedSlave is called, so unlinked records are kept by default.
   */
  protected boolean fLinkedSlave;

  public StructLink(ExtendedStructId pExtendedId, Class<? extends IValue> pValueClass) {
    super(pExtendedId, pValueClass);
  }

  public StructLink(ExtendedStructId pExtendedId, Class<? extends IValue> pValueClass, String pName) {
    super(pExtendedId, pValueClass, pName);
  }

  public StructLink(int pCoreStructId, Class<? extends IValue> pValueClass, String pName) {
    super(pCoreStructId, pValueClass, pName);
  }

  /**
   * @return the link struct whose reverse links have this struct, or null.
   */
  public static IStructLink<?> getLinkStructForRevLinks(IStruct<?> pRevLinksStruct) {
    return sLinkStructByRevLinks.get(pRevLinksStruct);
  }

  @Override
  public <RET extends IStructLink<?>> RET setBidirLink(IStruct<?> pRevLinksStruct, IValueLink.OnLinkedDeletion pOnLinkedDeletion) {
    fRevLinksStruct = pRevLinksStruct;
    fOnLinkedDeletion = pOnLinkedDeletion;
    // The registry is static and keyed by the reverse links struct. A second link struct given the
    // same reverse links struct replaces the first in getLinkStructForRevLinks.
    sLinkStructByRevLinks.put(pRevLinksStruct, this);
    return (RET) this;
  }

  @Override
  public IStruct<?> getRevLinksStruct() {
    return fRevLinksStruct;
  }

  @Override
  public IValueLink.OnLinkedDeletion getOnLinkedDeletion() {
    return fOnLinkedDeletion;
  }

  @Override
  public boolean isLinkedSlave() {
    return fLinkedSlave;
  }

  /**
   * The linked records are slaves of the links: a record unlinked is deleted.
   */
  public <RET extends IStructLink<?>> RET setLinkedSlave(boolean pLinkedSlave) {
    fLinkedSlave = pLinkedSlave;
    return (RET) this;
  }
}

/*
 * Adds to the basic link an optional properties value, stored after the RID and owned by this
 * link. The properties follow the link through reading, writing, copying, persisting and visiting.
 * On persist they are handled before the link's own reverse-link and slave handling.
 */
package eu.velvevo.orient.recordstruct.lib.link;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.link.ILink;

/**
 * Link value with properties: the RID of the linked record, then the properties value (or null).
 */
public class ValueLinkProps<P extends IValue<?>> extends ValueLinkAbstract {

  protected P fProps;

  public ValueLinkProps() {
  }

  @Override
  public P getLinkProperties() {
    return fProps;
  }

  public void setLinkProperties(P pProps) {
    fProps = pProps;
    // A non-null value is given this link as owner; the link is marked dirty even when the same
    // value is set again.
    if(pProps != null) pProps.setOwner(this);
    setDirty();
  }

  @Override
  protected void readLink(StructReader pReader) {
    super.readLink(pReader);
    // The properties come right after the RID, in the order writeLink writes them, and may be
    // null.
    fProps = (P) pReader.getAsValueOrNull();
  }

  @Override
  protected void writeLink(IStructWriter pWriter) {
    super.writeLink(pWriter);
    if(pWriter.isForHumanRead()) pWriter.info("props");
    pWriter.addAsValueOrNull(fProps);
  }

  @Override
  public <RET extends IValue<ILink>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    super.copyFrom(pFromValue, pObjective);
    P vProps = ((ValueLinkProps<P>) pFromValue).fProps;
    // The source's properties are copied with this link as owner rather than shared; null stays
    // null.
    fProps = vProps != null ? (P) vProps.copy(this, pObjective) : null;
    return (RET) this;
  }

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // The properties are persisted before the link's own reverse-link and slave handling.
    if(fProps != null) fProps.onPersist(pStep, pRecord, pRemovedValue);
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    // The properties are visited only when the visitor goes on past this link, and a stop from
    // them ends the whole visit.
    if(vResult == IValueVisitor.Result.gotoNext && fProps != null && fProps.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
    return vResult.returnResult();
  }
}

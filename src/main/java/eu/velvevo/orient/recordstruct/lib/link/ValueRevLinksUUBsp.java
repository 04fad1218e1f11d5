/*
 * Holds the reverse side of a link for one linker at most: the linker's record id and an owned
 * copy of the link's property value. addRevLink overwrites both, while removeRevLink and
 * clearRevLinks empty them; each change marks the value dirty. The state comes from a Java ORID in
 * initFromPojo or from the stream in initFromStream. writeValue writes the RID and then the
 * properties, the order initFromStream reads them back.
 */
package eu.velvevo.orient.recordstruct.lib.link;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.record.ORecordInternal;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.primitive.StructRID;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueRID;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

/**
 * Reverse link of a record from a single linker: its RID and a copy of the link properties. A new
 * link replaces the previous one.
 */
public class ValueRevLinksUUBsp<K> extends ValueUpdatableAbstract<ORID> implements IValueRevLinks<ORID>, IValueInitable {

  protected IStruct<?> fStruct;
  protected ORID fLinkerId;
  protected IValue<?> fProps;

  public ValueRevLinksUUBsp() {
  }

  @Override
  public IStruct<?> getStruct() {
    return fStruct;
  }

  @Override
  public ORID getPojo() {
    return fLinkerId;
  }

  public ORID getLinkerId() {
    return fLinkerId;
  }

  /**
   * @return the linker record, or null.
   */
  public <RET extends IRecordStruct<?>> RET getLinker() {
    // Returns null when there is no linker id, no database from getDb, or a loaded record that is
    // not an IRecordStruct. RET is an unchecked cast chosen by the caller, so a wrong type fails
    // only where the result is used.
    if(fLinkerId == null) return null;
    IDatabase vDb = getDb();
    if(vDb == null) return null;
    ORecordInternal<?> vRecord = vDb.load(fLinkerId);
    return vRecord instanceof IRecordStruct ? (RET) vRecord : null;
  }

  public IValue<?> getLinkProperties() {
    return fProps;
  }

  @Override
  public void addRevLink(ILink pLink) {
    fLinkerId = pLink.getLinkerId();
    IValue<?> vProps = pLink.getLinkProperties();
    // The properties are stored as a copy made with this value as owner, not as the link's own
    // instance; null properties stay null.
    fProps = vProps != null ? vProps.copy(this, CopyObjective.forDuplicate) : null;
    setDirty();
  }

  @Override
  public void removeRevLink(ILink pLink) {
    // Only a link from the current linker clears the state. After linker A was replaced by B,
    // removing A's link leaves B and its properties in place and does not mark the value dirty.
    if(fLinkerId != null && Objects.equals(fLinkerId, pLink.getLinkerId())) {
      fLinkerId = null;
      fProps = null;
      setDirty();
    }
  }

  @Override
  public void clearRevLinks() {
    // With no linker there is nothing to clear, so the value is not marked dirty.
    if(fLinkerId != null) {
      fLinkerId = null;
      fProps = null;
      setDirty();
    }
  }

  @Override
  public Collection<ORID> getLinkerIds() {
    // Zero or one id, in a list that cannot be modified.
    return fLinkerId != null ? Collections.singletonList(fLinkerId) : Collections.<ORID> emptyList();
  }

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // Only when this value is removed while its record is deleted, and a record is given,
    // RevLinksHelper.onLinkedDeleted gets the record and this value, before the inherited
    // handling.
    if(pRemovedValue && pStep == PersistEvent.onDelete && pRecord != null) RevLinksHelper.onLinkedDeleted(pRecord, this);
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    fStruct = pStruct;
    // A value built from a Java object is always dirty, even for a null pojo, which leaves no
    // linker; the properties are not set here.
    fDirty = true;
    if(pPojo == null) return;
    if(!(pPojo instanceof ORID)) throw new ConversionException(pStruct, pPojo);
    fLinkerId = (ORID) pPojo;
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    fStruct = pStruct;
    ORID vRid = StructRID.readRid(pReader);
    // A RID read with a negative cluster id is kept as no linker.
    fLinkerId = vRid.getClusterId() >= 0 ? vRid : null;
    fProps = pReader.getAsValueOrNull();
    // Only a value that was not loaded from the database starts dirty.
    fDirty = !pInitFromDb;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(fStruct, 127);
    ValueRID.writeRid(pWriter, fLinkerId);
    pWriter.addAsValueOrNull(fProps);
    pWriter.endValue(fStruct);
  }

  @Override
  public <RET extends IValue<ORID>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    // pFromValue must be a ValueRevLinksUUBsp, or the cast throws ClassCastException. The linker
    // id is shared, and the properties are copied for this value with the given objective.
    ValueRevLinksUUBsp<?> vFrom = (ValueRevLinksUUBsp<?>) pFromValue;
    fLinkerId = vFrom.fLinkerId;
    fProps = vFrom.fProps != null ? vFrom.fProps.copy(this, pObjective) : null;
    setDirty();
    return (RET) this;
  }
}

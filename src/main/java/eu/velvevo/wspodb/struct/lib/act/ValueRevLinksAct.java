/*
 * Keeps the reverse links from acts to a record, split by act stage into three sorted maps that
 * are created on first use and indexed by stage ordinal. addRevLink and removeRevLink both choose
 * the map with index() and build the key with key() from the link's ILinkActAdapter, so a link is
 * only found for removal while it reports the same stage and sorting date it was added with. The
 * struct comes from initFromPojo or initFromStream and must be set before writeValue. Persist
 * events and visitors are forwarded to each map that exists.
 */
package eu.velvevo.wspodb.struct.lib.act;

import com.orientechnologies.orient.core.id.ORID;
import com.velvevo.src.act.IAct;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.bigable.ValueBigableSortedMap;
import eu.velvevo.orient.recordstruct.lib.link.RevLinksHelper;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Reverse links from acts, one sorted map per stage (forthcoming, pending, completed; an act
 * without stage counts as forthcoming), from {@link ValueRevLinkKeyAct} (sorting date, act RID) to
 * a copy of the link properties.
 */
public class ValueRevLinksAct extends ValueUpdatableAbstract<ValueRevLinksAct> implements IValueRevLinks<ValueRevLinksAct>, IValueInitable {

  /**
   * Set only by initFromPojo and initFromStream; getStruct and writeValue both depend on it.
   */
  protected IStruct<?> fStruct;
  /** By the ordinal of the stage. */
  @SuppressWarnings("unchecked")
  protected ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>>[] fMaps = new ValueBigableSortedMap[3];

  public ValueRevLinksAct() {
  }

  @Override
  public IStruct<?> getStruct() {
    return fStruct;
  }

  public ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> getForthcomingActs() {
    // Null when no forthcoming act has been added, read or copied.
    return fMaps[IAct.ActStage.forthcoming.ordinal()];
  }

  public ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> getPendingActs() {
    return fMaps[IAct.ActStage.pending.ordinal()];
  }

  public ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> getCompletedActs() {
    return fMaps[IAct.ActStage.completed.ordinal()];
  }

  protected static int index(ILink pLink) {
    ILinkActAdapter vAct = pLink.getAdapted(ILinkActAdapter.class);
    IAct.ActStage vStage = vAct != null ? vAct.getActStage() : null;
    // A link without an adapter, or whose adapter has no stage, is filed under forthcoming.
    return (vStage != null ? vStage : IAct.ActStage.forthcoming).ordinal();
  }

  protected static ValueRevLinkKeyAct key(ILink pLink) {
    ILinkActAdapter vAct = pLink.getAdapted(ILinkActAdapter.class);
    // Without an adapter the date is -1. The key holds a copy of the linker id. Example: date 1000
    // and record #12:3 give the key 1000/#12:3.
    return new ValueRevLinkKeyAct(vAct != null ? vAct.getActSortingDt() : -1, pLink.getLinkerId().copy());
  }

  @SuppressWarnings("unchecked")
  @Override
  public void addRevLink(ILink pLink) {
    int vIdx = index(pLink);
    // The map of a stage is created on first use, with this value as owner.
    if (fMaps[vIdx] == null) fMaps[vIdx] = (ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>>) TypesBase.BIGABLE_SORTEDMAP.toValue(null, this);
    IValue<?> vProps = pLink.getLinkProperties();
    // The properties are stored as a duplicate owned by the map. Adding a link with the same key
    // again replaces the earlier entry, so the map keeps a single entry for it.
    fMaps[vIdx].getPojo().put(key(pLink), vProps != null ? vProps.copy(fMaps[vIdx], CopyObjective.forDuplicate) : null);
    setDirty();
  }

  @Override
  public void removeRevLink(ILink pLink) {
    ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> vMap = fMaps[index(pLink)];
    ValueRevLinkKeyAct vKey = key(pLink);
    // The value is only marked dirty when an entry was actually removed.
    if (vMap != null && vMap.getPojo().containsKey(vKey)) {
      vMap.getPojo().remove(vKey);
      setDirty();
    }
  }

  @Override
  public void clearRevLinks() {
    for (ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> vMap : fMaps) {
      // The maps are emptied but kept. The value is marked dirty even when all the maps were
      // already empty.
      if (vMap != null) vMap.getPojo().clear();
    }
    setDirty();
  }

  @Override
  public Collection<ORID> getLinkerIds() {
    ArrayList<ORID> vResult = new ArrayList<>();
    for (ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> vMap : fMaps) {
      // The ids come out map by map in stage-slot order, and by date and then RID within each map.
      if (vMap != null) for (ValueRevLinkKeyAct vKey : vMap.getPojo().keySet()) vResult.add(vKey.getRid());
    }
    return vResult;
  }

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // When the record holding this value is deleted, RevLinksHelper is notified before the maps
    // receive the event.
    if (pRemovedValue && pStep == PersistEvent.onDelete && pRecord != null) RevLinksHelper.onLinkedDeleted(pRecord, this);
    for (ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> vMap : fMaps) {
      if (vMap != null) vMap.onPersist(pStep, pRecord, pRemovedValue);
    }
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    // The maps are visited only when the visitor asks to go on to children. A stopVisiting from
    // any map ends the whole walk at once.
    if (vResult == IValueVisitor.Result.gotoNext) {
      for (ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> vMap : fMaps) {
        if (vMap != null && vMap.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
      }
    }
    return vResult.returnResult();
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    fStruct = pStruct;
    // A value built from a pojo starts with no maps and is dirty, whatever pPojo holds.
    fDirty = true;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    fStruct = pStruct;
    // pushOwner makes this value the owner of the maps decoded from the stream; popOwner in the
    // finally block restores the reader even if decoding throws.
    pReader.pushOwner(this);
    try {
      // Reads exactly one value or null per slot, matching what writeValue writes.
      for (int i = 0; i < fMaps.length; i++) fMaps[i] = (ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>>) (IValue<?>) pReader.getAsValueOrNull();
    } finally {
      pReader.popOwner();
    }
    // A value read from the database starts clean. A value read from any other stream is dirty, so
    // it gets saved.
    fDirty = !pInitFromDb;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(fStruct, 16383);
    for (ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>> vMap : fMaps) pWriter.addAsValueOrNull(vMap);
    pWriter.endValue(fStruct);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<ValueRevLinksAct>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    ValueRevLinksAct vFrom = (ValueRevLinksAct) pFromValue;
    // Each map is copied with this value as owner, and fStruct keeps its current value.
    for (int i = 0; i < fMaps.length; i++) fMaps[i] = vFrom.fMaps[i] != null ? (ValueBigableSortedMap<ValueRevLinkKeyAct, IValue<?>>) vFrom.fMaps[i].copy(this, pObjective) : null;
    setDirty();
    return (RET) this;
  }
}

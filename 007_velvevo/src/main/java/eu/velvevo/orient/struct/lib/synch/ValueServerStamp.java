/*
 * Holds what one remote synch server knows of a field: the server id, the stamp recorded for that
 * server, a synch-dirty flag and optional synch datas. Entries form a singly linked list through
 * fNext that ValueStamp owns and walks; ValueStamp marks every entry synch-dirty when its own
 * stamp rises, and setServerStamp clears the flag again. Persistence events, other events and
 * visits are passed on to the synch datas.
 */
package eu.velvevo.orient.struct.lib.synch;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;

public class ValueServerStamp extends ValueUpdatableAbstract<IValueServerStamp> implements IValueServerStamp, Comparable<IValueServerStamp>, IValueInitable{

  protected int fSynchServerId;
  /**
   * Starts at ValueStamp.MIN_VALUE, so any stamp recorded later compares greater than an unset
   * one.
   */
  protected long fServerStamp = ValueStamp.MIN_VALUE;
  /**
   * A new entry starts dirty: the server and the synch datas are not taken as equal until
   * setServerStamp records a stamp.
   */
  protected boolean fSynchDirty = true;
  protected IValue<?> fSynchDatas;
  /**
   * Synch datas as last read from the stream, kept to detect when they are replaced or removed.
   */
  protected IValue<?> fOriginalSynchDatas;
  /**
   * Next entry in the list that ValueStamp starts at its fFirstServerStamp; null at the end.
   */
  protected ValueServerStamp fNext;
  
  
  @Override
  public IStruct<?> getStruct() {
    return SynchTypes.SYNCH_SERVERSTAMP;
  }

  @Override
  public long getServerStamp() {
    return fServerStamp;
  }

  @Override
  public void setServerStamp(long pTouchStamp) {
    fServerStamp = pTouchStamp;
    fSynchDirty=false; //on synchronise, on n'est plus sale
    setDirty();
  }

  @Override
  public int getSynchServerId() {
    return fSynchServerId;
  }
  
  public void setSynchServerId(int pSynchServerId) {
    fSynchServerId = pSynchServerId;
    setDirty();
  }

  @Override
  public boolean isSynchDirty() {
    return fSynchDirty;
  }
  
  @Override
  public void setSynchDirty(boolean pSynchDirty) {
    fSynchDirty = pSynchDirty;
    setDirty();
  }

  @Override
  public IValue<?> getSynchDatas() {
    return fSynchDatas;
  }

  @Override
  public void setSynchDatas(IValue<?> pSynchDatas) {
    fSynchDatas = pSynchDatas;
    setDirty();
  }
  
  @Override
  public int compareTo(IValueServerStamp pOther) {
    // Orders by server stamp only: stamps 5 and 7 give -1, 7 and 7 give 0; the server id is
    // ignored.
    long vOther = pOther.getServerStamp();
    return fServerStamp < vOther ? -1 : (fServerStamp == vOther) ? 0 : 1;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<IValueServerStamp>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    // Only a move copies anything; for any other objective the value is returned unchanged.
    if(pObjective == CopyObjective.forMove){
      ValueServerStamp vFrom = (ValueServerStamp)pFromValue;
      fSynchServerId = vFrom.fSynchServerId;
      fServerStamp = vFrom.fServerStamp;
      fSynchDirty = vFrom.fSynchDirty;
      if(vFrom.fSynchDatas != null){
        fSynchDatas = vFrom.fSynchDatas.copy(this, pObjective);
      }else{
        fSynchDatas = null;
      }
      // Copying the next entry runs this same method on it, so the rest of the chain is copied,
      // owned by this entry's owner.
      if(vFrom.fNext != null){
        fNext = (ValueServerStamp)vFrom.fNext.copy(fOwner, pObjective);
      }
      setDirty();
    }
    return (RET)this;
  }
  
  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue){
    // When the datas read from the stream were replaced by another object, or this whole entry is
    // being removed, the old datas get the event flagged as removed before the current ones are
    // notified.
    if(fOriginalSynchDatas != null && (pRemovedValue  || fOriginalSynchDatas != fSynchDatas)){
      fOriginalSynchDatas.onPersist(pStep, pRecord, true);
    }
    if(fSynchDatas != null)fSynchDatas.onPersist(pStep, pRecord, pRemovedValue);
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  
  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    // The synch datas are visited only when the visitor asks to go on after this value, and a stop
    // from them ends the whole visit.
    IValueVisitor.Result vResult = pVisitor.visitValue(this).returnResult();
    if(vResult == IValueVisitor.Result.gotoNext){
      if(fSynchDatas != null && fSynchDatas.accept(pVisitor) == IValueVisitor.Result.stopVisiting){
        return IValueVisitor.Result.stopVisiting;
      }
    }
    return vResult.returnResult();
  }
  
  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    if(fSynchDatas != null)fSynchDatas.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    if(pPojo == null)return;
    // A Long pojo sets only the server stamp; null keeps the defaults and any other type throws.
    if(pPojo instanceof Long){
      fServerStamp = (Long)pPojo;
      return;
    }
    throw new ConversionException(pStruct, pPojo);
  }
  

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    //les reads doivent êtres synchronisés sur les writes.
    fSynchServerId = pReader.getAsInteger();
    fServerStamp = pReader.getAsLong();
    fSynchDirty = pReader.getAsBoolean();
    fSynchDatas = pReader.getAsValueOrNull();
    fOriginalSynchDatas = fSynchDatas; //gère les suppressions si changement dans synchdatas
    fDirty = !pInitFromDb; //Si c'est DB on considère la valeur comme la version persistante initiale.
  }
  
  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 16383);
    // Field order must match initFromStream: id, stamp, dirty flag, then the datas, which may be
    // null.
    pWriter.addAsInteger(fSynchServerId);
    pWriter.addAsLong(fServerStamp);
    pWriter.addAsBoolean(fSynchDirty);
    pWriter.addAsValueOrNull(fSynchDatas);
    pWriter.endValue(getStruct());
  }
}

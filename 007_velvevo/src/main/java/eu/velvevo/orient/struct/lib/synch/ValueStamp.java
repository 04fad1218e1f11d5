/*
 * A field's synch stamp: a touch stamp that only rises, plus a linked list of per-server
 * ValueServerStamp entries headed by fFirstServerStamp. Content is loaded lazily, so most methods
 * call unmarshall before touching the fields. Raising the touch stamp marks every server entry
 * synch-dirty, and updateTouchStamp takes the new value from the driver's transaction-number
 * manager. Persistence, visiting and copying are passed down the entry list.
 */
package eu.velvevo.orient.struct.lib.synch;

import eu.velvevo.orient.manager.transacnumber.ITransacNumberMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableLazyAbstract;

public class ValueStamp extends ValueUpdatableLazyAbstract<Long> implements IValueStamp, Comparable<IValueStamp>, IValueInitable{
  
  /**
   * Written as the first byte of the stream; readFromStream skips it without checking it.
   */
  protected static final byte VERS_SER_STAMP = (byte)-128;
  
  /**
   * Starts at Long.MIN_VALUE so that the first setTouchStamp with a larger value is accepted.
   */
  protected Long fTouchStamp = MIN_VALUE;
  protected ValueServerStamp fFirstServerStamp;
  
  public ValueStamp(IValueOwnerAware pOwner){
    super(pOwner);
  }
  
  public ValueStamp(){
    super();
  }
  
  @Override
  public IStruct<?> getStruct() {
    return SynchTypes.STAMP;
  }

  @Override
  public Long getPojo() {
    unmarshall();
    return fTouchStamp;
  }

  @Override
  public long getTouchStamp() {
    unmarshall();
    return fTouchStamp;
  }

  @Override
  public Long updateTouchStamp() {
    unmarshall();
    // The manager is the one SynchConfig registers under this key when the driver is configured.
    ITransacNumberMgr vTransacNumber = (ITransacNumberMgr)fOwner.getDb().getManager(SynchSchema.MGRKEY_TOUCHSTAMPFACTORY);
    Long vTs = vTransacNumber.getCurrentTransacNumber();
    // The stored stamp only rises, but the transaction number is returned either way: with a
    // stored 50 and a current number 40, 40 is returned and 50 kept.
    setTouchStamp(vTs);
    return vTs;
  }

  @Override
  public void setTouchStamp(Long pTouchStamp) {
    unmarshall();
    // Lower or equal values are ignored: with a stored 10, passing 8 changes nothing, while
    // passing 12 stores 12, marks every server entry synch-dirty and marks this value dirty.
    if(fTouchStamp < pTouchStamp){
      fTouchStamp = pTouchStamp;
      dispatchSynchDirty();
      setDirty();
    }
  }

  @Override
  public IValueServerStamp getServerStamp(int pServerId) {
    unmarshall();
    for(ValueServerStamp vNext = fFirstServerStamp; vNext != null; vNext = vNext.fNext){
      if(pServerId == vNext.fSynchServerId){
        return vNext;
      }
    }
    return null;
  }
  
  @Override
  public IValueServerStamp getOrCreateServerStamp(int pServerId) {
    unmarshall();
    for(ValueServerStamp vNext = fFirstServerStamp; vNext != null; vNext = vNext.fNext){
      if(pServerId == vNext.fSynchServerId){
        return vNext;
      }
    }
    // The new entry goes to the head of the list, so after creating entries for servers 1 then 2
    // the list reads 2, 1; writeToStream and readFromStream keep that order.
    ValueServerStamp vServerStamp = SynchTypes.SYNCH_SERVERSTAMP.toValue(null, this);
    vServerStamp.setSynchServerId(pServerId);
    vServerStamp.fNext = fFirstServerStamp;
    fFirstServerStamp = vServerStamp;
    setDirty();
    return vServerStamp;
  }

  @Override
  public int compareTo(IValueStamp pOther) {
    unmarshall();
    return fTouchStamp.compareTo(pOther.getPojo());
  }

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue){
    // On removal the entries are loaded first so each of them gets the event.
    if(pRemovedValue)unmarshall();
    if(fDirty){
      fDirty = false;
    }
    // Every entry is notified here; each entry handles only its own datas.
    for(ValueServerStamp vNext = fFirstServerStamp; vNext != null; vNext = vNext.fNext){
      vNext.onPersist(pStep, pRecord, pRemovedValue);
    }
  }
  
  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    // Unlike accept, no unmarshall here: only entries already in memory get the event.
    for(ValueServerStamp vNext = fFirstServerStamp; vNext != null; vNext = vNext.fNext){
      vNext.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    }
  }
  
  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    unmarshall();
    IValueVisitor.Result vResult = pVisitor.visitValue(this).returnResult();
    if(vResult == IValueVisitor.Result.gotoNext){
      for(ValueServerStamp vNext = fFirstServerStamp; vNext != null; vNext = vNext.fNext){
        if(vNext.accept(pVisitor) == IValueVisitor.Result.stopVisiting){
          return IValueVisitor.Result.stopVisiting;
        }
      }
    }
    return vResult.returnResult();
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<Long>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    if(pObjective == CopyObjective.forMove){
      unmarshall();
      ValueStamp vFrom = (ValueStamp)pFromValue; 
      // Reading the source through getPojo unmarshalls it, so its entry list is loaded before
      // being read directly below; copying the head copies the whole chain, and a source without
      // entries leaves this list as is.
      fTouchStamp = vFrom.getPojo(); 
      if(vFrom.fFirstServerStamp != null){
        fFirstServerStamp = (ValueServerStamp)vFrom.fFirstServerStamp.copy(this, pObjective);
      }
      setDirty();
    }
    return (RET)this;
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    if(pPojo == null)return;
    if(pPojo instanceof Long){
      fTouchStamp = (Long)pPojo;
      return;
    }
    throw new ConversionException(pStruct, pPojo);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    super.initFromStream(pReader, pLen, pInitFromDb);
  }

  @Override
  protected void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
    //les reads doivent êtres synchronisés sur les writes.
    pReader.skipByte(); //version serial
    fTouchStamp = pReader.getAsLong();
    // The count tells how many entry values follow; with 3 the head is read, then the loop links 2
    // more behind it.
    int vCountServerStamp = pReader.getAsIntDynLength();
    if(vCountServerStamp > 0){
      // This value is pushed as owner around the nested reads and popped once all entries are
      // read.
      pReader.pushOwner(this);
      fFirstServerStamp = (ValueServerStamp)pReader.getAsValue();
      vCountServerStamp--;
      ValueServerStamp vNext = fFirstServerStamp;
      while(vCountServerStamp > 0){
        vNext.fNext = (ValueServerStamp)pReader.getAsValue();
        vNext = vNext.fNext;
        vCountServerStamp--;
      }
      pReader.popOwner();
    }
  }
  
  @Override
  protected void writeToStream(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 127);
    //Version de sérialisation
    pWriter.addAsByte(VERS_SER_STAMP);
    //Le touchStamp
    pWriter.addAsLong(fTouchStamp);
    //Les serverStamp
    int vCountServerStamp = 0;
    // The list is walked twice: once to write the count, which readFromStream needs first, then to
    // write each entry.
    for(ValueServerStamp vNext = fFirstServerStamp; vNext != null; vNext = vNext.fNext){
      vCountServerStamp++;
    }
    pWriter.addAsIntDynLength(vCountServerStamp);
    for(ValueServerStamp vNext = fFirstServerStamp; vNext != null; vNext = vNext.fNext){
      vNext.writeValue(pWriter);
    }
    pWriter.endValue(getStruct());
  }
  
  /**
   * Run when the touch stamp rises, so no server entry is taken as matching the local data any
   * more.
   */
  protected void dispatchSynchDirty(){
    for(ValueServerStamp vNext = fFirstServerStamp; vNext != null; vNext = vNext.fNext){
      vNext.setSynchDirty(true);
    }
  }
}

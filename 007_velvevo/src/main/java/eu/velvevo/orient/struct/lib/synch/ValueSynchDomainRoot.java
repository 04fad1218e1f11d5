/*
 * Root data of a synch domain, loaded lazily: a link to the synch server record, a server stamp,
 * optional options and a list of secondary domain roots of the same type. Each getter calls
 * unmarshall first, and the two getOrCreate methods build the collections on demand with this
 * value as owner. Persistence and events go to the link and both collections, while visiting
 * descends only into the secondary list. writeToStream stores empty collections the same way as
 * absent ones.
 */
package eu.velvevo.orient.struct.lib.synch;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueList;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkTiny;
import eu.velvevo.orient.recordstruct.lib.map.ValueDictionary;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableLazyAbstract;

/**
 * Donnees racine du domain de synchro
 */
public class ValueSynchDomainRoot extends ValueUpdatableLazyAbstract<ValueSynchDomainRoot> implements IValueInitable {
  
  /**
   * First byte of the stream; readFromStream skips it unchecked.
   */
  protected static final byte VERS_SER_SYNCHDOMAINROOT = (byte)-128;
  
  protected ValueLinkTiny fSynchServer;
  protected ValueDictionary<IValue<?>> fOptions;
  /**
   * Unlike ValueStamp.setTouchStamp, setServerStamp overwrites this value even with a lower one.
   */
  protected Long fServerStamp = ValueStamp.MIN_VALUE;
  protected ValueList<ValueSynchDomainRoot> fSecondaryServers;

  @Override
  public IStruct<?> getStruct() {
    return SynchTypes.SYNCH_CONTEXTROOT;
  }

  public ValueLinkTiny getSynchServer() {
    unmarshall();
    return fSynchServer;
  }
  
  public long getServerStamp(){
    unmarshall();
    return fServerStamp;
  }
  
  public void setServerStamp(Long pTouchStamp){
    unmarshall();
    fServerStamp = pTouchStamp;
    setDirty();
  }
  
  /**
   * May return null: use getOrCreateOptions before adding entries.
   */
  public ValueDictionary<IValue<?>> getOptions() {
    unmarshall();
    return fOptions;
  }

  public ValueDictionary<IValue<?>> getOrCreateOptions() {
    unmarshall();
    if (fOptions == null) {
      fOptions = new ValueDictionary<>(this);
    }
    return fOptions;
  }

  public ValueList<ValueSynchDomainRoot> getSecondaryServer() {
    unmarshall();
    return fSecondaryServers;
  }

  public ValueList<ValueSynchDomainRoot> getOrCreateSecondaryServer() {
    unmarshall();
    if (fSecondaryServers == null) {
      fSecondaryServers = new ValueList<>(this);
    }
    return fSecondaryServers;
  }  
  
  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    unmarshall();
    IValueVisitor.Result vResult = pVisitor.visitValue(this).returnResult();
    // Only the secondary servers are visited below this value, not the link or the options; a stop
    // from them ends the whole visit.
    if(vResult == IValueVisitor.Result.gotoNext && fSecondaryServers != null
        && fSecondaryServers.accept(pVisitor) == IValueVisitor.Result.stopVisiting){
      return IValueVisitor.Result.stopVisiting;
    }
    return vResult.returnResult();
  }
  
  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue){
    // On removal the content is loaded first, so the link and collections exist and are notified.
    if(pRemovedValue)unmarshall();
    if(fSynchServer != null)fSynchServer.onPersist(pStep, pRecord, pRemovedValue);
    if(fOptions != null)fOptions.onPersist(pStep, pRecord, pRemovedValue);
    if(fSecondaryServers != null)fSecondaryServers.onPersist(pStep, pRecord, pRemovedValue);
    super.onPersist(pStep, pRecord, pRemovedValue);
  }
  
  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    // No unmarshall here: children not yet loaded get no event.
    super.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    // fSynchServer is checked for null, like the other fields.
    if(fSynchServer != null)fSynchServer.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    if(fOptions != null)fOptions.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    if(fSecondaryServers != null)fSecondaryServers.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<ValueSynchDomainRoot>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    if(pObjective == CopyObjective.forMove){
      unmarshall();
      ValueSynchDomainRoot vFrom = (ValueSynchDomainRoot)pFromValue;
      // getSynchServer unmarshalls the source, so its options and secondary list read directly
      // below are loaded; null source collections leave this value's own in place.
      fSynchServer = (ValueLinkTiny)vFrom.getSynchServer().copy(this, pObjective);
      fServerStamp = vFrom.getServerStamp();
      if (vFrom.fOptions != null) {
        fOptions = (ValueDictionary)vFrom.fOptions.copy(this, pObjective);
      }
      if (vFrom.fSecondaryServers != null) {
        fSecondaryServers = (ValueList)vFrom.fSecondaryServers.copy(this, pObjective);
      }      
      setDirty();
    }
    return (RET)this;
  }
  
  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // Only a null pojo is accepted; it yields a root holding a new server link built from
    // LINK_HASSYNCHSERVER.
    if(pPojo != null)throw new ConversionException(pStruct, pPojo);
    fSynchServer = SynchTypes.LINK_HASSYNCHSERVER.toValue(null, this);
  }
  
  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    super.initFromStream(pReader, pLen, pInitFromDb);
  }
  
  @SuppressWarnings("unchecked")
  @Override
  protected void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
    //les reads doivent êtres synchronisés sur les writes.
    pReader.skipByte(); //version serial
    // Read order must mirror writeToStream: version byte, server link, server stamp, options,
    // secondary servers.
    fSynchServer = (ValueLinkTiny)pReader.getAsValue();
    fServerStamp = pReader.getAsLong();
    fOptions = (ValueDictionary<IValue<?>>)pReader.getAsValue();
    
    fSecondaryServers = (ValueList<ValueSynchDomainRoot>)pReader.getAsValue();
  }
  
  @Override
  protected void writeToStream(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 16383);
    //Version de sérialisation
    pWriter.addAsByte(VERS_SER_SYNCHDOMAINROOT);
    pWriter.addAsValueOrNull(fSynchServer);
    pWriter.addAsLong(fServerStamp);
    // Empty options and lists are written like absent ones, so an empty collection is not kept
    // across a write and read.
    pWriter.addAsValueOrNull(fOptions != null && fOptions.size()>0 ? fOptions : null);
    pWriter.addAsValueOrNull(fSecondaryServers != null && fSecondaryServers.size()>0 ? fSecondaryServers : null);
    pWriter.endValue(getStruct());
  }

  

}

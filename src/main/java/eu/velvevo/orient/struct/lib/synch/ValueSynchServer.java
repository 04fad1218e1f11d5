/*
 * Holds the settings of one synch server as an updatable value: plain fields for id, synch type,
 * url and title, and two optional dictionaries it owns. Each setter and each lazy dictionary
 * creation calls setDirty, which propagates to the owner. The value is stored as a version byte,
 * the integer id, three strings and two optional values, read back in the same order. Persistence,
 * events and visits are passed on to both dictionaries when present.
 */
package eu.velvevo.orient.struct.lib.synch;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.map.ValueDictionary;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;

/**
 * A synchronisation server known by a client (struct {@link SynchTypes#SYNCH_SERVER}): its id
 * (given by the counter {@link SynchSchema#MGRKEY_SYNCHSERVERIDFACTORY}), the code of the client
 * service it belongs to (synch type), its url and title, the properties of the connection and
 * other properties.
 */
public class ValueSynchServer extends ValueUpdatableAbstract<ValueSynchServer> implements IValueInitable {

  /**
   * Written first by writeValue; initFromStream skips this byte without checking it.
   */
  protected static final byte VERS_SER = 0;

  protected int fId;
  protected String fSynchType;
  protected String fUrl;
  protected String fTitle;
  protected ValueDictionary<IValue<?>> fConnectionProps;
  protected ValueDictionary<IValue<?>> fAdditionalProps;

  public ValueSynchServer() {
  }

  @Override
  public IStruct<?> getStruct() {
    return SynchTypes.SYNCH_SERVER;
  }

  public int getId() {
    return fId;
  }

  public void setId(int pId) {
    fId = pId;
    // setDirty marks this value and, through onChildDirty, its owners up to the record.
    setDirty();
  }

  public String getSynchType() {
    return fSynchType;
  }

  public void setSynchType(String pSynchType) {
    fSynchType = pSynchType;
    setDirty();
  }

  public String getUrl() {
    return fUrl;
  }

  public void setUrl(String pUrl) {
    fUrl = pUrl;
    setDirty();
  }

  public String getTitle() {
    return fTitle;
  }

  public void setTitle(String pTitle) {
    fTitle = pTitle;
    setDirty();
  }

  /**
   * @return the properties of the connection, null if none.
   */
  public ValueDictionary<IValue<?>> getConnectionProps() {
    return fConnectionProps;
  }

  public ValueDictionary<IValue<?>> getOrCreateConnectionProps() {
    if(fConnectionProps == null) {
      // The dictionary is owned by this value, so changes inside it mark this server dirty;
      // setDirty runs only when the dictionary is created, not on later calls.
      fConnectionProps = new ValueDictionary<>(this);
      setDirty();
    }
    return fConnectionProps;
  }

  /**
   * @return the other properties, null if none.
   */
  public ValueDictionary<IValue<?>> getAdditionalProps() {
    return fAdditionalProps;
  }

  public ValueDictionary<IValue<?>> getOrCreateAdditionalProps() {
    if(fAdditionalProps == null) {
      fAdditionalProps = new ValueDictionary<>(this);
      setDirty();
    }
    return fAdditionalProps;
  }

  @Override
  public <RET extends IValue<ValueSynchServer>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    ValueSynchServer vFrom = (ValueSynchServer) pFromValue;
    fId = vFrom.fId;
    fSynchType = vFrom.fSynchType;
    fUrl = vFrom.fUrl;
    fTitle = vFrom.fTitle;
    // Strings are shared, but each dictionary is copied with this value as its new owner, so later
    // edits to the copy do not reach pFromValue.
    fConnectionProps = vFrom.fConnectionProps != null ? (ValueDictionary<IValue<?>>) vFrom.fConnectionProps.copy(this, pObjective) : null;
    fAdditionalProps = vFrom.fAdditionalProps != null ? (ValueDictionary<IValue<?>>) vFrom.fAdditionalProps.copy(this, pObjective) : null;
    setDirty();
    return (RET) this;
  }

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // Children are told first, then super.onPersist clears this value's own dirty flag.
    if(fConnectionProps != null) fConnectionProps.onPersist(pStep, pRecord, pRemovedValue);
    if(fAdditionalProps != null) fAdditionalProps.onPersist(pStep, pRecord, pRemovedValue);
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    if(fConnectionProps != null) fConnectionProps.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    if(fAdditionalProps != null) fAdditionalProps.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    if(vResult == IValueVisitor.Result.gotoNext) {
      // Children are visited only when the visitor answers gotoNext for this value; a stopVisiting
      // from either child ends the walk at once, skipping the second dictionary.
      if(fConnectionProps != null && fConnectionProps.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
      if(fAdditionalProps != null && fAdditionalProps.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
    }
    return vResult.returnResult();
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // Only a null pojo is accepted, and it leaves every field unchanged; any other object throws
    // ConversionException.
    if(pPojo != null) throw new ConversionException(pStruct, pPojo);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    // Fields must be read in the exact order writeValue writes them: version byte, id, synch type,
    // url, title, connection props, additional props.
    pReader.skipByte(); // VERS_SER
    fId = pReader.getAsInteger();
    // An empty string read back becomes null, so after a round trip an empty and a null field look
    // the same.
    fSynchType = emptyToNull(pReader.getAsString());
    fUrl = emptyToNull(pReader.getAsString());
    fTitle = emptyToNull(pReader.getAsString());
    // Between pushOwner and popOwner the dictionaries read from the stream are owned by this
    // value.
    pReader.pushOwner(this);
    fConnectionProps = pReader.getAsValueOrNull();
    fAdditionalProps = pReader.getAsValueOrNull();
    pReader.popOwner();
    // A value read from the database starts clean; one read from another source starts dirty. The
    // flag is set directly, so owners are not notified.
    fDirty = !pInitFromDb;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 16383);
    pWriter.addAsByte(VERS_SER);
    pWriter.addAsInteger(fId);
    pWriter.addAsString(fSynchType);
    pWriter.addAsString(fUrl);
    pWriter.addAsString(fTitle);
    pWriter.addAsValueOrNull(fConnectionProps);
    pWriter.addAsValueOrNull(fAdditionalProps);
    pWriter.endValue(getStruct());
  }

  protected static String emptyToNull(String pValue) {
    // Null and the empty string both give null; any other string is returned as is.
    return pValue == null || pValue.isEmpty() ? null : pValue;
  }
}

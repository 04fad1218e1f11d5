package eu.velvevo.orient.recordstruct.impl;

import com.orientechnologies.orient.core.db.ODatabaseRecordThreadLocal;
import com.orientechnologies.orient.core.db.record.ODatabaseRecord;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.record.ORecordAbstract;
import com.orientechnologies.orient.core.version.ORecordVersion;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.engine.Database;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueVisitor;

import java.util.ArrayList;

/**
 * Record whose body is a tree of values: the root value (or the null value), then the count of the
 * reverse links collections and these collections. The body is decoded on first access; a record
 * never decoded is written back as read.
 */
public class RecordStruct extends ORecordAbstract<byte[]> implements IRecordStruct<IValue<?>>, IRecordStruct.IRecordStructInternal {

  private static final long serialVersionUID = 1L;

  protected transient IValue<?> fValue;
  protected transient ArrayList<IValue<?>> fRevLinks;
  /**
   * False until the body is parsed; fValue and fRevLinks mean nothing until then.
   */
  protected transient boolean fDecoded;

  /** Bytes last given by toStream: filling the record with them keeps its values. */
  protected transient byte[] fLastStream;

  /** The database which last read or wrote this record. */
  protected transient Database fDb;

  public RecordStruct() {
    setup();
  }

  /**
   * A new record for the cluster pClusterId of the database.
   */
  public RecordStruct(Database pDb, int pClusterId) {
    setup();
    fDb = pDb;
    // A new record has no source; marked decoded so decode never parses one, and dirty so the
    // first save writes its values.
    _recordId.clusterId = pClusterId;
    _source = null;
    fDecoded = true;
    _dirty = true;
  }

  @Override
  public byte getRecordType() {
    return RECORD_TYPE;
  }

  // Database

  public void setDb(Database pDb) {
    fDb = pDb;
  }

  /**
   * @return the database of the current thread for the driver of this record, else the database
   *         which last handled it, else the database active in the thread.
   */
  @Override
  public IDatabase getDb() {
    Database vDb = fDb;
    if(vDb != null) {
      // The thread's database for the same driver comes first, so a record last handled by another
      // database uses the one now active.
      Database vCurrent = vDb.getDriver().getCurrentDatabase();
      return vCurrent != null ? vCurrent : vDb;
    }
    ODatabaseRecord vODb = ODatabaseRecordThreadLocal.INSTANCE.getIfDefined();
    // Only a Database.ODatabaseSc gives a wrapper; any other thread database gives null.
    return vODb instanceof Database.ODatabaseSc ? ((Database.ODatabaseSc) vODb).getWrapper() : null;
  }

  @Override
  public <RET extends IRecordStruct<?>> RET getMainRecord() {
    return (RET) this;
  }

  @Override
  public void onChildDirty() {
    setDirty();
  }

  // Values

  protected void decode() {
    if(fDecoded) return;
    // Loads the body if needed before _source is read.
    checkForLoading();
    // Set before parsing so a value reaching back to the record while being read does not start
    // another decode.
    fDecoded = true;
    byte[] vSource = _source;
    fValue = null;
    fRevLinks = null;
    if(vSource != null && vSource.length > 0) {
      StructReader vReader = new StructReader(vSource, 0, this);
      fValue = vReader.getAsValueOrNull();
      // Reverse links are optional: a body ending after the root value has none.
      if(vReader.getPosition() < vSource.length) {
        int vCount = vReader.getAsIntDynLength();
        if(vCount > 0) {
          fRevLinks = new ArrayList<>(vCount);
          for(int i = 0; i < vCount; i++) {
            fRevLinks.add(vReader.getAsValue());
          }
        }
      }
    }
  }

  @Override
  public <RET extends IValue<?>> RET getValue() {
    decode();
    return (RET) fValue;
  }

  @Override
  public <RET extends IValue<?>> RET setValue(RET pValue) {
    decode();
    fValue = pValue;
    // The owner is set so the value reaches the database and dirties this record.
    if(pValue != null) pValue.setOwner(this);
    setDirty();
    return pValue;
  }

  @Override
  public <RET extends IValue<?>> RET getRevLinks(IStruct<?> pRevLinksStruct) {
    decode();
    if(fRevLinks != null) {
      for(IValue<?> vRevLinks : fRevLinks) {
        // Matched by struct identity, not equality.
        if(vRevLinks.getStruct() == pRevLinksStruct) return (RET) vRevLinks;
      }
    }
    return null;
  }

  @Override
  public <RET extends IValue<?>> RET getOrCreateRevLinks(IStruct<?> pRevLinksStruct) {
    IValue<?> vRevLinks = getRevLinks(pRevLinksStruct);
    if(vRevLinks == null) {
      // Created empty and owned by this record.
      vRevLinks = pRevLinksStruct.toValue(null, this);
      if(fRevLinks == null) fRevLinks = new ArrayList<>(2);
      fRevLinks.add(vRevLinks);
      setDirty();
    }
    return (RET) vRevLinks;
  }

  /**
   * @return the reverse links collections of this record (not to be modified).
   */
  public java.util.List<IValue<?>> getAllRevLinks() {
    decode();
    return fRevLinks != null ? fRevLinks : java.util.Collections.<IValue<?>> emptyList();
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    decode();
    if(fValue != null && fValue.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
    if(fRevLinks != null) {
      // Iterates over a copy so a visitor may add or remove reverse links collections.
      for(Object vRevLinks : fRevLinks.toArray()) {
        if(((IValue<?>) vRevLinks).accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
      }
    }
    return IValueVisitor.Result.gotoNext;
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    decode();
    if(fValue != null) fValue.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    if(fRevLinks != null) {
      for(Object vRevLinks : fRevLinks.toArray()) {
        ((IValue<?>) vRevLinks).onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      }
    }
  }

  /**
   * Called when the record is saved or deleted: the values update what depends on them. A record
   * never decoded has no change to report when it is saved.
   */
  public void onPersist(IValue.PersistEvent pStep, boolean pRemoved) {
    // A removal still dispatches, decoding the body so values can drop what depends on them.
    if(!fDecoded && !pRemoved) return;
    decode();
    if(fValue != null) fValue.onPersist(pStep, this, pRemoved);
    if(fRevLinks != null) {
      for(Object vRevLinks : fRevLinks.toArray()) {
        ((IValue<?>) vRevLinks).onPersist(pStep, this, pRemoved);
      }
    }
  }

  // Record

  @Override
  public byte[] toStream() {
    if(!fDecoded) {
      checkForLoading();
      // Still not decoded after loading: the source bytes are written back unchanged.
      if(!fDecoded) return _source;
    }
    // Capacity guess: old size plus 64, e.g. 1000 bytes gives 1064; 256 for a record with no
    // source.
    StructWriter vWriter = new StructWriter(_source != null ? _source.length + 64 : 256);
    vWriter.addAsValueOrNull(fValue);
    int vCount = fRevLinks != null ? fRevLinks.size() : 0;
    // No count is written without reverse links; decode then finds the body ending after the root
    // value.
    if(vCount > 0) {
      vWriter.addAsIntDynLength(vCount);
      for(IValue<?> vRevLinks : fRevLinks) {
        vWriter.addAsValue(vRevLinks);
      }
    }
    // A RID not yet persistent was written, so the record is listed to be written again.
    if(vWriter.isNotPersistentRidWritten()) {
      IDatabase vDb = getDb();
      if(vDb instanceof Database) ((Database) vDb).addRecordToRewrite(this);
    }
    fLastStream = vWriter.toBytes();
    return fLastStream;
  }

  @Override
  public RecordStruct fromStream(byte[] pBuffer) {
    // The very array last returned by toStream means the bytes encode the current values, which
    // are kept rather than decoded again.
    boolean vKeep = fDecoded && pBuffer != null && pBuffer == fLastStream;
    super.fromStream(pBuffer);
    if(!vKeep) resetValues();
    return this;
  }

  /**
   * Filled with the bytes it has just written (after a save), the record keeps its values.
   */
  @Override
  public RecordStruct fill(ORID pRid, ORecordVersion pVersion, byte[] pBuffer, boolean pDirty) {
    // Same check as fromStream: a save filling back its own bytes keeps the values.
    boolean vKeep = fDecoded && pBuffer != null && pBuffer == fLastStream;
    super.fill(pRid, pVersion, pBuffer, pDirty);
    if(!vKeep) resetValues();
    return this;
  }

  /**
   * Values are decoded before the source can be dropped by the record.
   */
  @Override
  public RecordStruct setDirty() {
    // Decoded first, while the source is still there to read.
    if(!_dirty) decode();
    super.setDirty();
    return this;
  }

  @Override
  public RecordStruct reset() {
    super.reset();
    resetValues();
    return this;
  }

  @Override
  public RecordStruct clear() {
    super.clear();
    resetValues();
    // A cleared record has no body to parse, so it counts as decoded and empty.
    fDecoded = true;
    return this;
  }

  @Override
  public RecordStruct unload() {
    super.unload();
    resetValues();
    return this;
  }

  protected void resetValues() {
    fLastStream = null;
    fValue = null;
    fRevLinks = null;
    fDecoded = false;
  }

  @Override
  public RecordStruct copy() {
    RecordStruct vCopy = new RecordStruct();
    copyTo(vCopy);
    // Pending changes are encoded into the copy's source, so the copy sees them.
    if(fDecoded && _dirty) vCopy._source = toStream();
    // The copy starts undecoded and builds its own values, never sharing value objects with this
    // record.
    vCopy.resetValues();
    vCopy.fDb = fDb;
    return vCopy;
  }

  @Override
  public String toString() {
    return "RecordStruct" + getIdentity() + "v" + getVersion();
  }
}

/*
 * Lazily deserialized workspace value holding a title, a description, an optional alias, a
 * metadata blob, a stamp and two optional property dictionaries. Public accessors and setters call
 * unmarshall() before touching fields, so the fields reflect the stream only after it has been
 * read, and setters mark the value dirty. writeToStream and readFromStream share one layout in
 * which a leading version byte decides which trailing fields the reader expects. onPersist keeps
 * the last persisted alias in fOriginalAlias, so an alias change removes the old alias and
 * persists the new one.
 */
package eu.velvevo.wspodb.struct.lib;

import eu.velvevo.orient.manager.blob.IValueBlob;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;
import eu.velvevo.orient.recordstruct.lib.map.ValueDictionary;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueStringCustom;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableLazyAbstract;
import eu.velvevo.orient.struct.lib.synch.IValueStamp;
import eu.velvevo.orient.struct.lib.synch.ValueStamp;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.wsp.ISnapshotController;

public class ValueWsp extends ValueUpdatableLazyAbstract<ValueWsp> implements IValueInitable {
  
  /**
   * Version byte written first in the stream; readFromStream uses it to accept older layouts: -127
   * adds engine props, -126 adds user props and -125 adds the alias. For example, a stream tagged
   * -126 yields both dictionaries but no alias.
   */
  protected static final byte VERS_SER_WSP = -125;
  
  /**
   * Alias as last read or persisted; onPersist compares it by reference with fAlias to detect a
   * change.
   */
  protected ValueStringCustom fOriginalAlias;
  protected ValueStringCustom fAlias;
  protected String fTitle = "";
  protected String fDescription = "";
  protected IValueBlob fWspMeta;
  protected IValueStamp fStamp;

  /** Props "engine" calculées, propres au moteur lui-même.
   * <br/>A ne pas confondre avec les props saisies par l'utilisateur ({@link #fWspPropsFromUser})
  */
  protected ValueDictionary<IValue<?>> fWspPropsFromWspMeta;

  /** Props saisies par l'utilisateur.
  */
  protected ValueDictionary<IValue<?>> fWspPropsFromUser;

  /**
   * Leaves fWspMeta null; initFromPojo and readFromStream are the paths here that assign it, while
   * copyFrom and writeToStream dereference it without a check.
   */
  public ValueWsp() {
  } 
  
  public ValueWsp(IValueOwnerAware pOwner) {
    super(pOwner);
    fWspMeta = new ValueBlob(this);
  }
  
  @Override
  public IStruct<ValueWsp> getStruct() {
    return WspOdbTypes.WSP;
  }
  
  public String getAlias() {
    unmarshall();
    return fAlias != null ? fAlias.getPojo() : null;
  }
  
  public void setAlias(String pAlias) {
    unmarshall();
    // A null or empty string clears the alias, and only marks the value dirty if an alias existed,
    // so repeated clears do not dirty it.
    if(pAlias == null || pAlias.length() == 0) {
      if(fAlias != null) {
        fAlias = null;
        setDirty();
      }
    } else if(fAlias == null || !fAlias.getPojo().equals(pAlias)) {
      // A new instance is created rather than mutated, so fAlias stops being the same reference as
      // fOriginalAlias and onPersist sees the change.
      fAlias = new ValueStringCustom(WspOdbTypes.WSP_ALIASCODE, pAlias);
      setDirty();
    }
  }

  public String getTitle() {
    unmarshall();
    return fTitle;
  }

  public void setTitle(String pTitle) {
    unmarshall();
    // Unlike setAlias, this always marks the value dirty, even when the title is unchanged.
    fTitle = pTitle;
    setDirty();
  }

  public String getDescription() {
    unmarshall();
    return fDescription;
  }

  public void setDescription(String pDesc) {
    unmarshall();
    fDescription = pDesc;
    setDirty();
  }

  public IValueBlob getWspMeta() {
    unmarshall();
    return fWspMeta;
  }
  
  /**
   * May return null; use getOrCreateWspPropsFromWspMeta to obtain a dictionary that can be filled.
   */
  public ValueDictionary<IValue<?>> getWspPropsFromWspMeta() {
    unmarshall();
    return fWspPropsFromWspMeta;
  }

  public ValueDictionary<IValue<?>> getOrCreateWspPropsFromWspMeta() {
    unmarshall();
    if(fWspPropsFromWspMeta == null) {
      // The new dictionary is owned by this value; writeToStream writes it only when non-empty, so
      // an empty one reads back as null.
      fWspPropsFromWspMeta = new ValueDictionary<>(this);
    }
    return fWspPropsFromWspMeta;
  }
  
  
  public ValueDictionary<IValue<?>> getWspPropsFromUser() {
    unmarshall();
    return fWspPropsFromUser;
  }
  
  public ValueDictionary<IValue<?>> getOrCreateWspPropsFromUser() {
    unmarshall();
    if(fWspPropsFromUser == null) {
      fWspPropsFromUser = new ValueDictionary<>(this);
    }
    return fWspPropsFromUser;
  }

  
  public IValueStamp getStamp() {
    unmarshall();
    // The stamp is created on first access, so this never returns null, whereas other methods
    // still test fStamp because it may not exist yet.
    if(fStamp == null) {
      fStamp = new ValueStamp(this);
    }
    return fStamp;
  }
  
  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // On removal the fields must be loaded so that the blob, stamp and alias below receive the
    // removal event.
    if(pRemovedValue) {
      unmarshall();
    }
    if(fWspMeta != null) {
      fWspMeta.onPersist(pStep, pRecord, pRemovedValue);
    }
    if(fStamp != null) {
      fStamp.onPersist(pStep, pRecord, pRemovedValue);
    }
    if(pRemovedValue) {
      // Removing this value also removes the last persisted alias and forgets it.
      if(fOriginalAlias != null) {
        fOriginalAlias.onPersist(pStep, pRecord, pRemovedValue);
        fOriginalAlias = null;
      }
    } else if(fOriginalAlias != fAlias) {
      // L'ancien pseudo est retiré, le nouveau est persisté
      if(fOriginalAlias != null) {
        // The old alias gets a removal event even though this value itself stays persisted.
        fOriginalAlias.onPersist(pStep, pRecord, true);
      }
      if(fAlias != null) {
        fAlias.onPersist(pStep, pRecord, pRemovedValue);
      }
      // After this, both fields hold the same reference, so the next persist does nothing for the
      // alias unless it has been replaced since.
      fOriginalAlias = fAlias;
    }
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    if(pForceUnmarshall) {
      unmarshall();
    }
    // For this event pParams must be a Long; the touch stamp is set only while this value is
    // dirty, creating the stamp if absent.
    if(pEvent == "updateTouchStamp") {
      if(isDirty()) {
        Long vNewTS = (Long)pParams;
        getStamp().setTouchStamp(vNewTS);
      }
    } else {
      // Other events reach only the stamp and the alias; the blob and the dictionaries are not
      // forwarded them.
      if(fStamp != null) {
        fStamp.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      }
      if(fAlias != null) {
        fAlias.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      }
    }
  }
  
  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    unmarshall();
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    // Children are visited, in the order blob, stamp, alias, only when the visitor answers
    // gotoNext; any child answering stopVisiting ends the whole walk at once.
    if(vResult == IValueVisitor.Result.gotoNext) {
      if(fWspMeta != null && fWspMeta.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
      if(fStamp != null && fStamp.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
      if(fAlias != null && fAlias.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
    }
    return vResult.returnResult();
  }
  
  @Override
  public <RET extends IValue<ValueWsp>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    unmarshall();
    ValueWsp vFrom = (ValueWsp)pFromValue;
    // Blobs : on copie le contenu blob sans déplacer le blob lui-même
    fWspMeta.writeFrom(vFrom.getWspMeta(), false);
    fTitle = vFrom.fTitle;
    if(vFrom.fAlias != null) {
      fAlias = (ValueStringCustom)vFrom.fAlias.copy(this, pObjective);
    } else {
      fAlias = null;
    }
    fDescription = vFrom.fDescription;
    // Dictionaries are merged into existing ones or copied when absent; a null source dictionary
    // leaves this value's dictionary unchanged, whereas a null source alias clears the alias.
    if(vFrom.fWspPropsFromWspMeta != null) {
      if(fWspPropsFromWspMeta == null) {
        fWspPropsFromWspMeta = (ValueDictionary<IValue<?>>)vFrom.fWspPropsFromWspMeta.copy(this, pObjective);
      } else {
        fWspPropsFromWspMeta.copyFrom(vFrom.fWspPropsFromWspMeta, pObjective);
      }
    }
    if(vFrom.fWspPropsFromUser != null) {
      if(fWspPropsFromUser == null) {
        fWspPropsFromUser = (ValueDictionary<IValue<?>>)vFrom.fWspPropsFromUser.copy(this, pObjective);
      } else {
        fWspPropsFromUser.copyFrom(vFrom.fWspPropsFromUser, pObjective);
      }
    }
    // The stamp is carried over only for a move; other objectives keep this value's own stamp.
    if(pObjective == CopyObjective.forMove) {
      if(vFrom.fStamp != null) {
        if(fStamp == null) {
          fStamp = (IValueStamp)vFrom.fStamp.copy(this, pObjective);
        } else {
          fStamp.copyFrom(vFrom.fStamp, pObjective);
        }
      }
    }
    return (RET)this;
  }
  
  public ValueWsp copyForVersion(IValueOwnerAware pNewOwner, ISnapshotController.INetSnapshotEngine pNetVersBuilder, Object... pOptions) {
    // Blobs : on copie le contenu blob sans déplacer le blob lui-même
    ValueWsp vNewWspVal = (ValueWsp)getStruct().toValue(null, pNewOwner);
    vNewWspVal.fWspMeta.writeFrom(getWspMeta(), false);
    return vNewWspVal;
  }
  
  @Override
  protected void writeToStream(IStructWriter pWriter) {
    // getTitle() triggers unmarshall before the later direct field reads; the field order below
    // must match readFromStream.
    pWriter.startValue(getStruct(), 16383);
    pWriter.addAsByte(VERS_SER_WSP);
    pWriter.addAsString(getTitle());
    pWriter.addAsString(fDescription);
    fWspMeta.writeValue(pWriter);
    pWriter.addAsValueOrNull(fStamp);
    // Empty dictionaries are written as null, which the reader turns back into a null field.
    pWriter.addAsValueOrNull(fWspPropsFromWspMeta != null && !fWspPropsFromWspMeta.isEmpty() ? fWspPropsFromWspMeta : null);
    pWriter.addAsValueOrNull(fWspPropsFromUser != null && !fWspPropsFromUser.isEmpty() ? fWspPropsFromUser : null);
    pWriter.addAsValueOrNull(fAlias);
    pWriter.endValue(getStruct());
  }
  
  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    initFromStream(pReader, pLen, pInitFromDb);
  }
  
  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    if(pPojo != null) {
      // Only a null pojo is accepted; the value then starts with a fresh empty blob.
      throw new ConversionException(pStruct, pPojo);
    }
    fWspMeta = new ValueBlob(this);
  }
  
  @Override
  protected void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
    byte vVers = pReader.getAsByte();
    // Nested values read between push and pop are attached to this value as owner.
    pReader.pushOwner(this);
    fTitle = pReader.getAsString();
    fDescription = pReader.getAsString();
    fWspMeta = (IValueBlob)pReader.getAsValue();
    fStamp = (IValueStamp)pReader.getAsValueOrNull();
    // With version -127, the engine props are read, but user props and alias are left as they
    // were, so a freshly read value has them null.
    if(vVers >= -127) {
      fWspPropsFromWspMeta = (ValueDictionary<IValue<?>>)(Object)pReader.getAsValueOrNull(); // Une sacrée incantation pour faire plaisir au compilo
    }
    if(vVers >= -126) {
      fWspPropsFromUser = (ValueDictionary<IValue<?>>)(Object)pReader.getAsValueOrNull(); // Une sacrée incantation pour faire plaisir au compilo
    }
    if(vVers >= -125) {
      fAlias = (ValueStringCustom)pReader.getAsValueOrNull();
      fOriginalAlias = fAlias;
    }
    pReader.popOwner();
    fDirty = !pInitFromDb; // On doit mettre dirty si la lecture a eu lieu alors qu'on copie les fields depuis une autre instance
  }
}

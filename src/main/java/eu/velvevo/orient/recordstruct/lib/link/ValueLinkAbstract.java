/*
 * Points from the record that owns this value, the linker, to another record by RID, and serves as
 * its own ILink. Setting the target only marks the value dirty. The work happens in onPersist,
 * which compares the current target with fOriginalLinkedId, the target as last persisted. For a
 * bidirectional struct it removes the entry from the old target's reverse links and adds one to
 * the new target; for a slave link it deletes the old target. Subclasses change the stored body
 * through readLink and writeLink, and the reverse entry through isBspDirty, getOriginalLink,
 * onLinkRead and onLinkPersisted.
 */
package eu.velvevo.orient.recordstruct.lib.link;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.record.ORecordInternal;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.engine.Database;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.primitive.StructRID;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueRID;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.IStructLink;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * Base of the link values (created by a {@link eu.velvevo.orient.recordstruct.link.StructLink}):
 * the RID of the linked record. When the record holding the link is saved, the reverse links of the
 * linked records are updated for a bidirectional link, and an unlinked slave record is deleted.
 */
public abstract class ValueLinkAbstract extends ValueUpdatableAbstract<ILink> implements IValueLink, IValueInitable {

  protected IStruct<?> fStruct;

  /**
   * Current target; null means no link.
   */
  protected ORID fLinkedId;

  /** Linked record as last persisted (recorded in its reverse links). */
  protected ORID fOriginalLinkedId;

  /** The linked record, when known. */
  protected IRecordStruct<?> fLinkedRecord;

  /**
   * A one-save override of the struct's slave flag. While it is null, the struct's isLinkedSlave
   * decides; each onPersist resets it.
   */
  protected Boolean fLinkedSlaveForNextSave;

  protected ValueLinkAbstract() {
  }

  protected ValueLinkAbstract(IStruct<?> pStruct, IValueOwnerAware pOwner) {
    super(pOwner);
    fStruct = pStruct;
  }

  @Override
  public IStruct<?> getStruct() {
    return fStruct;
  }

  @Override
  public IStruct<?> getLinkStruct() {
    return fStruct;
  }

  @Override
  public ILink getPojo() {
    return this;
  }

  @Override
  public ORID getLinkerId() {
    IRecordStruct<?> vRecord = getMainRecord();
    // Null while the value is not in a record.
    return vRecord != null ? vRecord.getIdentity() : null;
  }

  @Override
  public ORID getLinkedId() {
    return fLinkedId;
  }

  @Override
  public IValue<?> getLinkProperties() {
    return null;
  }

  @Override
  public <RET extends IValueLink> RET getLinkValueInLinker() {
    return (RET) this;
  }

  @Override
  public <RET extends IRecordStruct<?>> RET getLinked() {
    // A null or invalid RID yields null without a load.
    if(fLinkedId == null || !fLinkedId.isValid()) return null;
    // The cached record is reused only while its identity still equals fLinkedId.
    if(fLinkedRecord != null && fLinkedRecord.getIdentity().equals(fLinkedId)) return (RET) fLinkedRecord;
    IDatabase vDb = getDb();
    if(vDb == null) return null;
    ORecordInternal<?> vRecord = vDb.load(fLinkedId);
    // A loaded record that is not a record struct caches null, so the next call loads it again.
    fLinkedRecord = vRecord instanceof IRecordStruct ? (IRecordStruct<?>) vRecord : null;
    return (RET) fLinkedRecord;
  }

  @Override
  public void setLinkedId(ORID pLinkedId) {
    // Setting the same RID, including null over null, neither marks the value dirty nor drops the
    // cached record.
    if(Objects.equals(pLinkedId, fLinkedId)) return;
    fLinkedId = pLinkedId;
    fLinkedRecord = null;
    setDirty();
  }

  @Override
  public void setLinked(IRecordStruct<?> pLinked) {
    // Unlike setLinkedId, this always marks the value dirty, even when the target is unchanged.
    fLinkedId = pLinked != null ? pLinked.getIdentity() : null;
    fLinkedRecord = pLinked;
    setDirty();
  }

  @Override
  public boolean isBiDirectional() {
    return fStruct instanceof IStructLink && ((IStructLink<?>) fStruct).getRevLinksStruct() != null;
  }

  @Override
  public void setLinkedIsSlaveForNextSave(boolean pSlave) {
    fLinkedSlaveForNextSave = pSlave;
  }

  @Override
  public void removeValue() {
    IValueOwnerAware vOwner = fOwner;
    // For a collection owner, or the values of a map owner, the first entry identical to this
    // value (by ==) is removed; any other owner keeps the value and only its target is cleared.
    if(vOwner instanceof Collection) {
      for(Iterator<?> vIt = ((Collection<?>) vOwner).iterator(); vIt.hasNext();) {
        if(vIt.next() == this) {
          vIt.remove();
          return;
        }
      }
    } else if(vOwner instanceof Map) {
      for(Iterator<?> vIt = ((Map<?, ?>) vOwner).values().iterator(); vIt.hasNext();) {
        if(vIt.next() == this) {
          vIt.remove();
          return;
        }
      }
    } else {
      setLinkedId(null);
    }
  }

  @Override
  public boolean isLinkValueBindedWith(ILink pLink) {
    // Target, linker and properties must all match by equals, and two nulls count as equal.
    return Objects.equals(getLinkedId(), pLink.getLinkedId()) && Objects.equals(getLinkerId(), pLink.getLinkerId()) && Objects.equals(getLinkProperties(), pLink.getLinkProperties());
  }

  /**
   * @return true if what the reverse links hold of this link has changed since last persisted.
   */
  protected boolean isBspDirty() {
    // A plain link keeps no extra state on the reverse side, so it is never dirty in this sense.
    return false;
  }

  /**
   * @return the link as last persisted, to find it in the reverse links.
   */
  protected ILink getOriginalLink() {
    return this;
  }

  /**
   * The link is persisted: its current state becomes the original one.
   */
  protected void onLinkPersisted() {
  }

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    IStructLink<?> vStruct = fStruct instanceof IStructLink ? (IStructLink<?>) fStruct : null;
    boolean vBidir = isBiDirectional();
    // A flag from setLinkedIsSlaveForNextSave wins over the struct's flag; clearing it here limits
    // it to this save.
    boolean vSlave = fLinkedSlaveForNextSave != null ? fLinkedSlaveForNextSave : (vStruct != null && vStruct.isLinkedSlave());
    fLinkedSlaveForNextSave = null;
    // The database of the record being persisted is used first, then the value's own.
    IDatabase vDb = pRecord != null ? pRecord.getDb() : getDb();
    if(pRemovedValue) {
      // A value that was never persisted has no reverse entry and no slave target, so removing it
      // does nothing here.
      if(fOriginalLinkedId != null) {
        if(vBidir) updateRevLinks(vDb, fOriginalLinkedId, getOriginalLink(), false);
        if(vSlave) deleteLinked(vDb, fOriginalLinkedId);
      }
      fOriginalLinkedId = null;
    } else {
      // For example, with #5:1 persisted and #5:2 current, the entry is removed from #5:1's
      // reverse links (and #5:1 is deleted when slave), then added to #5:2's.
      if(!Objects.equals(fOriginalLinkedId, fLinkedId)) {
        if(fOriginalLinkedId != null) {
          if(vBidir) updateRevLinks(vDb, fOriginalLinkedId, getOriginalLink(), false);
          if(vSlave) deleteLinked(vDb, fOriginalLinkedId);
        }
        if(fLinkedId != null && vBidir) updateRevLinks(vDb, fLinkedId, this, true);
      } else if(fLinkedId != null && vBidir && isBspDirty()) {
        // For the same target with changed reverse-side state, the old entry as getOriginalLink
        // describes it is removed before the new one is added.
        updateRevLinks(vDb, fLinkedId, getOriginalLink(), false);
        updateRevLinks(vDb, fLinkedId, this, true);
      }
      // From here on, the current target counts as persisted.
      fOriginalLinkedId = fLinkedId;
    }
    // This runs after the reverse-link updates, so that getOriginalLink can still describe the
    // previous state during them.
    onLinkPersisted();
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  /**
   * Adds or removes a link in the reverse links of a record, then saves it.
   */
  protected void updateRevLinks(final IDatabase pDb, final ORID pTargetId, final ILink pLink, boolean pAdd) {
    // Nothing is done without a database, or while RevLinksHelper is deleting the target on this
    // thread.
    if(pDb == null || RevLinksHelper.isDeleting(pTargetId)) return;
    IRecordStruct<?> vLinker = getMainRecord();
    // For a linker that is not yet persistent, only additions are deferred, and only with the
    // Database engine; removals return at once.
    if(vLinker != null && !vLinker.getIdentity().isPersistent()) {
      // The reverse links are keyed by the linker RID: they are updated once it is final.
      if(pAdd && pDb instanceof Database) ((Database) pDb).runWhenPersistent(vLinker, () -> updateRevLinks(pDb, pTargetId, pLink, true));
      return;
    }
    // The cached linked record is reused only when it is the target.
    IRecordStruct<?> vTarget = fLinkedRecord != null && fLinkedRecord.getIdentity().equals(pTargetId) ? fLinkedRecord : null;
    if(vTarget == null) {
      ORecordInternal<?> vRecord = pDb.load(pTargetId);
      if(!(vRecord instanceof IRecordStruct)) {
        LogMgr.publishTrace("Linked record " + pTargetId + " not found, its reverse links are not updated (link " + fStruct + ").", ILogMsg.LogType.Warning);
        return;
      }
      vTarget = (IRecordStruct<?>) vRecord;
    }
    // fStruct must be an IStructLink here, as it is whenever isBiDirectional holds.
    IStruct<?> vRevStruct = ((IStructLink<?>) fStruct).getRevLinksStruct();
    // Adding creates the reverse-links value when absent; removing only looks it up and returns
    // when the target has none.
    IValueRevLinks<?> vRevLinks = pAdd ? vTarget.getOrCreateRevLinks(vRevStruct) : vTarget.getRevLinks(vRevStruct);
    if(vRevLinks == null) return;
    if(pAdd) {
      vRevLinks.addRevLink(pLink);
    } else {
      vRevLinks.removeRevLink(pLink);
    }
    // Each update saves the target right away.
    pDb.save(vTarget);
  }

  protected void deleteLinked(IDatabase pDb, ORID pLinkedId) {
    if(pDb == null || RevLinksHelper.isDeleting(pLinkedId)) return;
    ORecordInternal<?> vRecord = pDb.load(pLinkedId);
    // A target that does not load is skipped.
    if(vRecord != null) pDb.delete(vRecord);
  }

  // Read, write, copy

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    fStruct = pStruct;
    // A null pojo leaves the link empty.
    if(pPojo == null) return;
    if(pPojo instanceof IRecordStruct) {
      fLinkedRecord = (IRecordStruct<?>) pPojo;
      fLinkedId = fLinkedRecord.getIdentity();
    } else if(pPojo instanceof ORID) {
      fLinkedId = (ORID) pPojo;
    } else {
      throw new ConversionException(pStruct, pPojo);
    }
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    fStruct = pStruct;
    readLink(pReader);
    // A link read from the database counts as persisted, so its first save changes no reverse
    // links unless it is edited first. A link read from elsewhere keeps a null original, so its
    // first save adds its reverse entry.
    if(pInitFromDb) fOriginalLinkedId = fLinkedId;
    onLinkRead(pInitFromDb);
    fDirty = !pInitFromDb;
  }

  /**
   * The link has been read: for a link from the database, its state is the original one.
   */
  protected void onLinkRead(boolean pInitFromDb) {
  }

  /**
   * Reads what {@link #writeLink} wrote.
   */
  protected void readLink(StructReader pReader) {
    ORID vRid = StructRID.readRid(pReader);
    // A RID with a negative cluster id is read back as no link.
    fLinkedId = vRid.getClusterId() >= 0 ? vRid : null;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(fStruct, 127);
    writeLink(pWriter);
    pWriter.endValue(fStruct);
  }

  /**
   * Writes the body of the link value.
   */
  protected void writeLink(IStructWriter pWriter) {
    // The label is written only for human-readable output.
    if(pWriter.isForHumanRead()) pWriter.info("linked");
    ValueRID.writeRid(pWriter, fLinkedId);
  }

  @Override
  public <RET extends IValue<ILink>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    // pFromValue must be a ValueLinkAbstract. fOriginalLinkedId is not copied, so the next save
    // still compares against this value's own persisted target.
    ValueLinkAbstract vFrom = (ValueLinkAbstract) pFromValue;
    fLinkedId = vFrom.fLinkedId;
    fLinkedRecord = vFrom.fLinkedRecord;
    setDirty();
    return (RET) this;
  }

  @Override
  public String toString() {
    return fStruct + "->" + fLinkedId;
  }
}

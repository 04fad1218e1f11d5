/*
 * List of record ids kept as raw 10-byte entries: a 2-byte cluster id, then an 8-byte position,
 * both big-endian. Adding a RID that is not yet persistent stores its current bytes and remembers
 * a copy of the RID along with the live object. writeValue rewrites the entries whose record has
 * since become persistent, flags a StructWriter for those that have not, and then lets the
 * superclass write the raw bytes.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import com.orientechnologies.orient.core.id.OClusterPositionFactory;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.impl.StructWriter;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.value.ValueListImmutableFixed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * List of record ids, 10 bytes each (short cluster id, long position).
 */
public class ValueListRID extends ValueListImmutableFixed<ORID> {

  protected final IStruct<?> fStruct;

  /** RIDs of records not yet created when added: their value then, and the live RID. */
  protected ArrayList<ORID[]> fPendingRids;

  public ValueListRID(IStruct<?> pStruct, int pCapacity, IValueOwnerAware pOwner) {
    super(pOwner);
    fStruct = pStruct;
    initRawEntries(pCapacity);
  }

  public ValueListRID(IStruct<?> pStruct, List<?> pValue, IValueOwnerAware pOwner) {
    super(pOwner);
    fStruct = pStruct;
    initRawEntries(pValue);
  }

  protected ValueListRID(IStruct<?> pStruct, StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    super(pReader, pLen, pOwner);
    fStruct = pStruct;
  }

  @Override
  public IStruct getStruct() {
    // Falls back to TypesBase.LIST_RID when no struct was given.
    return fStruct != null ? fStruct : TypesBase.LIST_RID;
  }

  @Override
  protected int getFixedLengthEntry() {
    return 10;
  }

  @Override
  protected ORID readEntry(int pIndex) {
    int vOffset = index2Offset(pIndex);
    // Casting to short sign-extends, so cluster -1 reads back as -1.
    int vClusterId = (short) (((fRawEntries[vOffset] & 0xFF) << 8) | (fRawEntries[vOffset + 1] & 0xFF));
    long vPosition = 0;
    for(int i = 2; i < 10; i++) {
      vPosition = (vPosition << 8) | (fRawEntries[vOffset + i] & 0xFF);
    }
    return new ORecordId(vClusterId, OClusterPositionFactory.INSTANCE.valueOf(vPosition));
  }

  @Override
  protected void writeEntry(ORID pEntry, int pIndex) {
    if(!pEntry.isPersistent()) {
      // The record is not created yet: its RID will change, the entry is rewritten then.
      if(fPendingRids == null) fPendingRids = new ArrayList<>(2);
      // The copy keeps the value that was written, so the entry can be found again after the live
      // RID changes.
      fPendingRids.add(new ORID[] {pEntry.copy(), pEntry});
    }
    writeRawEntry(pEntry, pIndex);
  }

  protected void writeRawEntry(ORID pEntry, int pIndex) {
    int vOffset = index2Offset(pIndex);
    int vClusterId = pEntry.getClusterId();
    long vPosition = pEntry.getClusterPosition().longValue();
    // Only the low 16 bits of the cluster id are stored.
    fRawEntries[vOffset] = (byte) (vClusterId >>> 8);
    fRawEntries[vOffset + 1] = (byte) vClusterId;
    for(int i = 9; i >= 2; i--) {
      fRawEntries[vOffset + i] = (byte) vPosition;
      vPosition >>>= 8;
    }
  }

  /**
   * Entries of records created since they were added get their final RID; a RID still not
   * persistent flags the writer (the record will be written again).
   */
  @Override
  public void writeValue(IStructWriter pWriter) {
    if(fPendingRids != null) {
      for(Iterator<ORID[]> vIt = fPendingRids.iterator(); vIt.hasNext();) {
        ORID[] vPending = vIt.next();
        // Once the live RID is persistent, every entry still equal to the old value gets the new
        // RID and the pair is dropped. A pending pair remains while its RID is not persistent, and
        // a StructWriter is flagged so the record is written again.
        if(vPending[1].isPersistent()) {
          for(int i = 0; i < fSize; i++) {
            if(readEntry(i).equals(vPending[0])) writeRawEntry(vPending[1], i);
          }
          vIt.remove();
        } else if(pWriter instanceof StructWriter) {
          ((StructWriter) pWriter).setNotPersistentRidWritten();
        }
      }
      // Reset to null when nothing is pending, the same state as a list that never held a
      // temporary RID.
      if(fPendingRids.isEmpty()) fPendingRids = null;
    }
    // The raw entries, now updated, are written by the superclass.
    super.writeValue(pWriter);
  }
}

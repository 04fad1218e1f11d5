package eu.velvevo.orient.recordstruct.lib.bigable;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.map.ValueSortedMapAbstract;
import eu.velvevo.orient.recordstruct.lib.tree.ValueTree;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructProvider;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Sorted map of a {@link StructBigableCollection}. Its entries are in the record of its owner; when
 * the struct has a tree and the entries exceed its maximum, they move to a tree value (whose nodes
 * are records of their own), and back when they fall under its minimum (checked on persist).
 * <p>
 * Body: a mode byte, then for 0 the count and each key and value written as values (plain Java keys
 * and values through their bound structs), for 1 the tree value.
 */
public class ValueBigableSortedMap<K, V> extends ValueSortedMapAbstract<K, V> implements IValueInitable {

  protected IStruct<?> fStruct;

  /** The entries when they are in a tree, else null. */
  protected ValueTree<K, V> fTree;

  /** A tree left for the record: its nodes are deleted on persist. */
  protected ValueTree<K, V> fTreeToDelete;

  public ValueBigableSortedMap() {
  }

  public ValueBigableSortedMap(IStruct<?> pStruct, IValueOwnerAware pOwner) {
    super(pOwner);
    fStruct = pStruct;
  }

  @Override
  public IStruct<?> getStruct() {
    return fStruct;
  }

  @Override
  public SortedMap<K, V> getPojo() {
    unmarshall();
    // In tree mode the entries are only in the tree, so fView would be empty.
    return fTree != null ? fTree.getPojo() : fView;
  }

  protected StructBigableCollection<?> getBigableStruct() {
    // Null when the struct has no tree: the entries then never leave the record.
    return fStruct instanceof StructBigableCollection && ((StructBigableCollection<?>) fStruct).getStructTree() != null ? (StructBigableCollection<?>) fStruct : null;
  }

  @Override
  protected void onSizeChanged() {
    StructBigableCollection<?> vStruct = getBigableStruct();
    // The move happens only once the size strictly exceeds the maximum: with a maximum of 100, the
    // 101st entry moves. Once in a tree, no further check is made here.
    if(vStruct == null || fTree != null || vStruct.getMaxEntriesInRecord() < 0 || fMap.size() <= vStruct.getMaxEntriesInRecord()) return;
    // The tree value is created with this map as its owner.
    ValueTree<K, V> vTree = (ValueTree<K, V>) vStruct.getStructTree().toValue(null, this);
    for(Map.Entry<K, V> vEntry : fMap.entrySet()) {
      vTree.put(vEntry.getKey(), vEntry.getValue());
    }
    // Cleared only after the copy, so the entries are kept in exactly one place.
    fMap.clear();
    fTree = vTree;
    setDirty();
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    fStruct = pStruct;
    // A TreeMap without a comparator: keys need a natural order.
    fMap = new TreeMap<>();
    fDirty = true;
    if(pPojo == null) return;
    if(!(pPojo instanceof Map)) throw new ConversionException(pStruct, pPojo);
    fView.putAll((Map<K, V>) pPojo);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    fStruct = pStruct;
    initFromStream(pReader, pLen, pInitFromDb);
  }

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // A removed value is unmarshalled first, so its content is known before the tree or the
    // entries are dropped.
    if(pRemovedValue) unmarshall();
    // A pending tree is persisted as removed, so its nodes are deleted. It is then reset, so the
    // deletion runs only once.
    if(fTreeToDelete != null) {
      fTreeToDelete.onPersist(pStep, pRecord, true);
      fTreeToDelete = null;
    }
    if(fTree != null) {
      StructBigableCollection<?> vStruct = getBigableStruct();
      // The move back uses a strict comparison: with a minimum of 50, a tree of 49 entries comes
      // back. It is skipped for a removed value, whose tree is deleted as a whole in the else
      // branch.
      if(!pRemovedValue && vStruct != null && fTree.size() < vStruct.getMinEntriesInTree()) {
        // Few entries left: they come back in the record and the tree nodes are deleted.
        for(Map.Entry<K, V> vEntry : fTree.getPojo().entrySet()) {
          fMap.put(vEntry.getKey(), vEntry.getValue());
        }
        ownValues();
        // The tree is passed as removed only after its entries were copied, because this deletes
        // its nodes.
        fTree.onPersist(pStep, pRecord, true);
        fTree = null;
        setDirty();
      } else {
        fTree.onPersist(pStep, pRecord, pRemovedValue);
      }
    }
    // Runs last, so the base class persists fMap, including any entries just moved back.
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    unmarshall();
    // In tree mode the visitor sees this value, then the tree, not the empty fMap.
    if(fTree == null) return super.accept(pVisitor);
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    // A stop from inside the tree stops the whole visit.
    if(vResult == IValueVisitor.Result.gotoNext && fTree.accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
    return vResult.returnResult();
  }

  @Override
  protected void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
    byte vMode = pReader.getAsByte();
    // Reset in both modes, so fMap is empty while a tree holds the entries.
    fMap = new TreeMap<>();
    // Only mode 1 means a tree. Any other mode byte is read with the layout of mode 0.
    if(vMode == 1) {
      fTree = pReader.getAsValue();
      return;
    }
    int vCount = pReader.getAsIntDynLength();
    for(int i = 0; i < vCount; i++) {
      // Keys and values are stored as values and turned back into plain objects.
      K vKey = (K) StructProvider.fromValue(pReader.getAsValue());
      V vValue = (V) StructProvider.fromValue(pReader.getAsValue());
      fMap.put(vKey, vValue);
    }
    ownValues();
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    pWriter.startValue(fStruct, 16383);
    // The mode byte written here must match the one readFromStream expects.
    if(fTree != null) {
      pWriter.addAsByte((byte) 1);
      pWriter.addAsValue(fTree);
    } else {
      pWriter.addAsByte((byte) 0);
      pWriter.addAsIntDynLength(fMap.size());
      for(Map.Entry<K, V> vEntry : fMap.entrySet()) {
        pWriter.addAsValue(StructProvider.toValue(vEntry.getKey(), this));
        // Values may be null and use the OrNull form. Keys use addAsValue.
        pWriter.addAsValueOrNull(StructProvider.toValue(vEntry.getValue(), this));
      }
    }
    pWriter.endValue(fStruct);
  }
}

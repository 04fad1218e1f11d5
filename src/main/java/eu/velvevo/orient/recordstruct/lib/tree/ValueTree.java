/*
 * Stores a sorted map in B+tree nodes: the root sits inline in this value and every other node is
 * a record of its own, loaded by child the first time a walk reaches it. get, containsKey, put and
 * remove descend from fRoot through rakes with childIndex to a leaf, then binary-search that leaf
 * with search. put and remove keep the path they walked, so split and removeEmptyChild can fix the
 * parents afterwards. Changes accumulate in fDirtyNodes, fRecordsToDelete and fRemovedValues,
 * which onPersist drains when the holding record is saved. View exposes the tree as a SortedMap
 * over EntryIterator, which walks the leaves in key order and takes the tree's lock for each step.
 */
package eu.velvevo.orient.recordstruct.lib.tree;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.record.ORecordInternal;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.types.TypesTree;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableLazyAbstract;
import eu.velvevo.orient.tree.impl.IBalancingLayout;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;

/**
 * Sorted map (keys in their natural order) stored as a B+tree: the root node is inline in this
 * value, the other nodes are records of their own, leaves ({@link ValueTreeSlotKV}) holding up to
 * slotCapacity entries and inner nodes ({@link ValueTreeRake}) up to rakeCapacity children (see the
 * {@link ITreeStorageConfig} of the struct). A full node is split as the balancing layout says; an
 * emptied node is removed. The node records changed are saved, and those removed are deleted, when
 * the record holding the tree is saved. The operations are synchronized on the tree.
 * <p>
 * Body: a boolean (size stored), the size if stored, the root node.
 */
public class ValueTree<K, V> extends ValueUpdatableLazyAbstract<SortedMap<K, V>> {

  protected final StructTree<K> fStruct;

  /** Number of entries, -1 if unknown. */
  protected long fSize = -1;

  /**
   * Root node, attached with a null record so it is written inline. readFromStream sets it for a
   * tree read from a stream, which is why every operation calls unmarshall before using it.
   */
  protected ValueTreeNodeAbstract fRoot;

  /** Node records changed since last persisted. */
  protected final ArrayList<ValueTreeNodeAbstract> fDirtyNodes = new ArrayList<>();

  /** Node records removed since last persisted. */
  protected final ArrayList<IRecordStruct<?>> fRecordsToDelete = new ArrayList<>();

  /** Values removed or replaced since last persisted. */
  protected ArrayList<IValue<?>> fRemovedValues;

  /**
   * The one map view returned by getPojo; it has no bounds and so allows writes.
   */
  protected final View fView = new View();

  public ValueTree(StructTree<K> pStruct, IValueOwnerAware pOwner) {
    super(pOwner);
    fStruct = pStruct;
    // A new tree knows its size is 0; a tree built from a stream starts at -1 until readFromStream
    // runs.
    fSize = 0;
    // The first root is an empty leaf with no record, so it is written inline and never listed in
    // fDirtyNodes.
    fRoot = new ValueTreeSlotKV(TypesTree.TREE_SLOT_KV, this);
    fRoot.attach(this, null);
  }

  protected ValueTree(StructTree<K> pStruct, StructReader pReader, int pPosition, int pLen, IValueOwnerAware pOwner) {
    super(pReader, pPosition, pLen, pOwner);
    // fRoot and fSize are left for readFromStream to fill from the body at pPosition.
    fStruct = pStruct;
  }

  @Override
  public IStruct<?> getStruct() {
    return fStruct;
  }

  public ITreeStorageConfig getTreeConfig() {
    ITreeStorageConfig vConfig = fStruct.getTreeConfig();
    // Without a config, inserting a new key, splitting, creating node records and writing all fail
    // with this ScException.
    if(vConfig == null) throw new ScException("No storage config for the tree struct " + fStruct);
    return vConfig;
  }

  @Override
  public SortedMap<K, V> getPojo() {
    return fView;
  }

  // Nodes

  protected static int compare(Object pKey1, Object pKey2) {
    // Keys must be Comparable to each other; a key of an unrelated type throws ClassCastException
    // from the cast or from compareTo.
    return ((Comparable<Object>) pKey1).compareTo(pKey2);
  }

  /**
   * @return the index of the key, or -(insertion point)-1.
   */
  protected static int search(ArrayList<Object> pKeys, Object pKey) {
    int vLow = 0;
    int vHigh = pKeys.size() - 1;
    while(vLow <= vHigh) {
      // The unsigned shift keeps the midpoint correct even if vLow + vHigh overflows int.
      int vMid = (vLow + vHigh) >>> 1;
      int vCmp = compare(pKeys.get(vMid), pKey);
      if(vCmp < 0) {
        vLow = vMid + 1;
      } else if(vCmp > 0) {
        vHigh = vMid - 1;
      } else {
        return vMid;
      }
    }
    // Example: with keys [10, 20, 30] and key 25 the loop ends with vLow 2, giving -3; key 20
    // returns 1 directly.
    return -(vLow + 1);
  }

  protected static int childIndex(ValueTreeRake pRake, Object pKey) {
    int vPos = search(pRake.fKeys, pKey);
    // A key equal to separator i goes to child i + 1, matching split, which uses the right leaf's
    // first key as separator. Example: separators [20, 40] send 10 to child 0, 20 and 25 to child
    // 1, and 50 to child 2.
    return vPos >= 0 ? vPos + 1 : -(vPos + 1);
  }

  protected ValueTreeNodeAbstract child(ValueTreeRake pRake, int pIndex) {
    // fChildRecords caches loaded records by index next to the RIDs in fChildren; a null entry
    // means the record is not loaded yet.
    IRecordStruct<?> vRecord = pRake.fChildRecords.get(pIndex);
    if(vRecord == null) {
      ORID vRid = pRake.fChildren.get(pIndex);
      IDatabase vDb = getDb();
      ORecordInternal<?> vLoaded = vDb != null ? vDb.load(vRid) : null;
      // Both a missing database and a loaded record of another kind end in this ScException.
      if(!(vLoaded instanceof IRecordStruct)) throw new ScException("Node " + vRid + " of the tree " + fStruct + " not found.");
      vRecord = (IRecordStruct<?>) vLoaded;
      pRake.fChildRecords.set(pIndex, vRecord);
    }
    ValueTreeNodeAbstract vNode = (ValueTreeNodeAbstract) vRecord.getValue();
    // The node is reattached when it refers to another tree or record, so it points to this tree
    // and to its own record before use.
    if(vNode.fTree != this || vNode.fRecord != vRecord) vNode.attach(this, vRecord);
    return vNode;
  }

  protected IRecordStruct<?> newNodeRecord(ValueTreeNodeAbstract pNode) {
    IDatabase vDb = getDb();
    if(vDb == null) throw new ScException("The tree " + fStruct + " is not attached to a database.");
    String vCluster = getTreeConfig().getCluster();
    // With no configured cluster, the node goes to the cluster of the record holding the tree,
    // found from its cluster id.
    if(vCluster == null) vCluster = vDb.getUnderlying().getClusterNameById(getMainRecord().getIdentity().getClusterId());
    IRecordStruct<IValue<?>> vRecord = vDb.newRecord(vCluster);
    vRecord.setValue(pNode);
    // Attached before setDirty, since onNodeDirty ignores nodes whose record is null.
    pNode.attach(this, vRecord);
    pNode.setDirty();
    return vRecord;
  }

  protected void onNodeDirty(ValueTreeNodeAbstract pNode) {
    // The inline root has no record and is written with the tree value, so it is not listed.
    if(pNode.fRecord == null) return;
    // Compared by identity, so each node appears at most once.
    for(ValueTreeNodeAbstract vNode : fDirtyNodes) {
      if(vNode == pNode) return;
    }
    fDirtyNodes.add(pNode);
  }

  protected void forgetNode(IRecordStruct<?> pRecord) {
    // A node whose record will be deleted must not be saved later, so it leaves the dirty list
    // first.
    fDirtyNodes.removeIf(pNode -> pNode.fRecord == pRecord);
    fRecordsToDelete.add(pRecord);
  }

  protected void onRemoveValue(Object pValue) {
    // Only IValue entries are kept, so onPersist can tell them of their removal; other objects are
    // not tracked.
    if(pValue instanceof IValue) {
      if(fRemovedValues == null) fRemovedValues = new ArrayList<>(2);
      fRemovedValues.add((IValue<?>) pValue);
    }
  }

  // Operations

  public synchronized V get(Object pKey) {
    // Descends one rake per level, loading node records as needed. An absent key returns null, and
    // so does a key mapped to null.
    unmarshall();
    ValueTreeNodeAbstract vNode = fRoot;
    while(vNode instanceof ValueTreeRake) {
      vNode = child((ValueTreeRake) vNode, childIndex((ValueTreeRake) vNode, pKey));
    }
    ValueTreeSlotKV vSlot = (ValueTreeSlotKV) vNode;
    int vPos = search(vSlot.fKeys, pKey);
    return vPos >= 0 ? (V) vSlot.fValues.get(vPos) : null;
  }

  public synchronized boolean containsKey(Object pKey) {
    unmarshall();
    ValueTreeNodeAbstract vNode = fRoot;
    while(vNode instanceof ValueTreeRake) {
      vNode = child((ValueTreeRake) vNode, childIndex((ValueTreeRake) vNode, pKey));
    }
    // Unlike get, this tells a key mapped to null apart from an absent key.
    return search(vNode.fKeys, pKey) >= 0;
  }

  public synchronized V put(K pKey, V pValue) {
    // Null keys are refused up front, since search compares keys with compareTo.
    if(pKey == null) throw new NullPointerException("Null key in tree " + fStruct);
    unmarshall();
    // The rakes walked, and the child index taken in each, are kept so split can insert into the
    // right parent without searching again.
    ArrayList<ValueTreeRake> vPath = new ArrayList<>();
    ArrayList<Integer> vPathIdx = new ArrayList<>();
    ValueTreeNodeAbstract vNode = fRoot;
    while(vNode instanceof ValueTreeRake) {
      int vIdx = childIndex((ValueTreeRake) vNode, pKey);
      vPath.add((ValueTreeRake) vNode);
      vPathIdx.add(vIdx);
      vNode = child((ValueTreeRake) vNode, vIdx);
    }
    ValueTreeSlotKV vSlot = (ValueTreeSlotKV) vNode;
    // The value is owned by the leaf it lands in; if a split later moves it to a new leaf, that
    // leaf calls ownValues.
    if(pValue instanceof IValue) ((IValue<?>) pValue).setOwner(vSlot);
    int vPos = search(vSlot.fKeys, pKey);
    V vOld = null;
    if(vPos >= 0) {
      vOld = (V) vSlot.fValues.set(vPos, pValue);
      // Putting the same object again is not a removal, so it is not told it was removed at
      // persist time.
      if(vOld != pValue) onRemoveValue(vOld);
      vSlot.setDirty();
    } else {
      int vIns = -(vPos + 1);
      vSlot.fKeys.add(vIns, pKey);
      vSlot.fValues.add(vIns, pValue);
      // An unknown size (-1) stays unknown and is counted on the next size call.
      if(fSize >= 0) fSize++;
      vSlot.setDirty();
      // The split happens only once the leaf is over capacity, e.g. at the 257th entry with
      // capacity 256.
      if(vSlot.getCount() > getTreeConfig().getSlotCapacity()) split(vSlot, vIns, vPath, vPathIdx);
    }
    setDirty();
    return vOld;
  }

  protected void split(ValueTreeNodeAbstract pNode, int pInsertIndex, ArrayList<ValueTreeRake> pPath, ArrayList<Integer> pPathIdx) {
    IBalancingLayout vLayout = getTreeConfig().getBalancingLayout();
    int vCount = pNode.getCount();
    // The layout's index is clamped to 1..count-1 so both halves keep at least one entry or child.
    // Example: count 257 and index 128 leave 128 entries on the left and 129 on the right.
    int vSplit = Math.max(1, Math.min(vCount - 1, vLayout.getSplitIndex(vCount, pInsertIndex)));
    ValueTreeNodeAbstract vRight;
    Object vSeparator;
    if(pNode instanceof ValueTreeSlotKV) {
      ValueTreeSlotKV vLeft = (ValueTreeSlotKV) pNode;
      ValueTreeSlotKV vNew = new ValueTreeSlotKV(TypesTree.TREE_SLOT_KV, this);
      // Entries from vSplit to the end are copied to the new leaf before that range is cleared
      // from the left one; clearing first would lose them.
      vNew.fKeys.addAll(vLeft.fKeys.subList(vSplit, vCount));
      vNew.fValues.addAll(vLeft.fValues.subList(vSplit, vCount));
      vLeft.fKeys.subList(vSplit, vCount).clear();
      vLeft.fValues.subList(vSplit, vCount).clear();
      vNew.ownValues();
      // The separator is the right leaf's first key, so childIndex sends keys equal to it to the
      // right.
      vSeparator = vNew.fKeys.get(0);
      vRight = vNew;
    } else {
      ValueTreeRake vLeft = (ValueTreeRake) pNode;
      ValueTreeRake vNew = new ValueTreeRake(TypesTree.TREE_RAKE, vLeft.fLevel, this);
      // For a rake the count bounds the child lists, which hold one more entry than the keys. Key
      // vSplit-1 moves up as separator and stays in neither half. Example: 5 children with keys
      // k0..k3 split at 2 leave k0 and 2 children on the left, k2 and k3 with 3 children on the
      // right, and k1 as separator.
      vSeparator = vLeft.fKeys.get(vSplit - 1);
      vNew.fKeys.addAll(vLeft.fKeys.subList(vSplit, vLeft.fKeys.size()));
      vNew.fChildren.addAll(vLeft.fChildren.subList(vSplit, vCount));
      vNew.fChildRecords.addAll(vLeft.fChildRecords.subList(vSplit, vCount));
      vLeft.fKeys.subList(vSplit - 1, vLeft.fKeys.size()).clear();
      vLeft.fChildren.subList(vSplit, vCount).clear();
      vLeft.fChildRecords.subList(vSplit, vCount).clear();
      vRight = vNew;
    }
    // The left node stays in place and is only marked changed; only a root split moves it to a
    // record.
    pNode.setDirty();
    // The right half always gets its own record, which requires a database.
    IRecordStruct<?> vRightRecord = newNodeRecord(vRight);
    if(pPath.isEmpty()) {
      // The root splits: it moves to a record and a new root rake points to both halves.
      IRecordStruct<?> vLeftRecord = newNodeRecord(pNode);
      // The new root is one level above the node that split and, like every root, has no record.
      ValueTreeRake vRoot = new ValueTreeRake(TypesTree.TREE_RAKE, pNode.getLevel() + 1, this);
      vRoot.fKeys.add(vSeparator);
      vRoot.fChildren.add(vLeftRecord.getIdentity());
      vRoot.fChildRecords.add(vLeftRecord);
      vRoot.fChildren.add(vRightRecord.getIdentity());
      vRoot.fChildRecords.add(vRightRecord);
      vRoot.attach(this, null);
      fRoot = vRoot;
    } else {
      ValueTreeRake vParent = pPath.remove(pPath.size() - 1);
      int vIdx = pPathIdx.remove(pPathIdx.size() - 1);
      // The separator goes at the index of the child that split and the right half just after it,
      // keeping keys and children aligned.
      vParent.fKeys.add(vIdx, vSeparator);
      vParent.fChildren.add(vIdx + 1, vRightRecord.getIdentity());
      vParent.fChildRecords.add(vIdx + 1, vRightRecord);
      vParent.setDirty();
      // An overfull parent splits in turn with the rest of the path, possibly up to a new root;
      // the index passed is where the right child went.
      if(vParent.getCount() > getTreeConfig().getRakeCapacity()) split(vParent, vIdx + 1, pPath, pPathIdx);
    }
  }

  public synchronized V remove(Object pKey) {
    unmarshall();
    ArrayList<ValueTreeRake> vPath = new ArrayList<>();
    ArrayList<Integer> vPathIdx = new ArrayList<>();
    ValueTreeNodeAbstract vNode = fRoot;
    while(vNode instanceof ValueTreeRake) {
      int vIdx = childIndex((ValueTreeRake) vNode, pKey);
      vPath.add((ValueTreeRake) vNode);
      vPathIdx.add(vIdx);
      vNode = child((ValueTreeRake) vNode, vIdx);
    }
    ValueTreeSlotKV vSlot = (ValueTreeSlotKV) vNode;
    int vPos = search(vSlot.fKeys, pKey);
    // An absent key changes nothing: no dirty marks, and null is returned.
    if(vPos < 0) return null;
    vSlot.fKeys.remove(vPos);
    V vOld = (V) vSlot.fValues.remove(vPos);
    onRemoveValue(vOld);
    // Only a known, positive size is decremented; -1 stays unknown.
    if(fSize > 0) fSize--;
    vSlot.setDirty();
    // Nodes are not merged when they run low: only a leaf left with no entries is unlinked, and an
    // empty root leaf stays as it is.
    if(vSlot.getCount() == 0 && !vPath.isEmpty()) removeEmptyChild(vPath, vPathIdx);
    setDirty();
    return vOld;
  }

  protected void removeEmptyChild(ArrayList<ValueTreeRake> pPath, ArrayList<Integer> pPathIdx) {
    // The path ends at the parent of the empty node; that parent and the child index are popped
    // here.
    ValueTreeRake vParent = pPath.remove(pPath.size() - 1);
    int vIdx = pPathIdx.remove(pPathIdx.size() - 1);
    IRecordStruct<?> vChildRecord = vParent.fChildRecords.get(vIdx);
    // The emptied node's record is queued for deletion and dropped from the dirty list.
    if(vChildRecord != null) forgetNode(vChildRecord);
    vParent.fChildren.remove(vIdx);
    vParent.fChildRecords.remove(vIdx);
    // Drops the separator left of the child, or the first separator when the child was first, so a
    // neighbour takes over the key range. Example: with [20, 40] over c0..c2, dropping c1 or c0
    // removes 20. A rake left with one child has no keys, hence the guard.
    if(!vParent.fKeys.isEmpty()) vParent.fKeys.remove(vIdx > 0 ? vIdx - 1 : 0);
    vParent.setDirty();
    // A rake left with no child is removed from its own parent in turn, or replaced by an empty
    // leaf when it is the root.
    if(vParent.getCount() == 0) {
      if(!pPath.isEmpty()) {
        removeEmptyChild(pPath, pPathIdx);
      } else {
        fRoot = new ValueTreeSlotKV(TypesTree.TREE_SLOT_KV, this);
        fRoot.attach(this, null);
        fRoot.setDirty();
      }
    } else if(pPath.isEmpty() && vParent == fRoot && vParent.getCount() == 1) {
      // A root with a single child is replaced by the child.
      ValueTreeNodeAbstract vChild = child(vParent, 0);
      // The child's record is queued for deletion, and the node becomes the inline root, one level
      // lower.
      forgetNode(vChild.fRecord);
      vChild.attach(this, null);
      fRoot = vChild;
      vChild.setDirty();
    }
  }

  public synchronized long size() {
    unmarshall();
    // -1 means unknown: the entries are counted once by a full walk and the result cached, after
    // which put and remove keep it current.
    if(fSize < 0) {
      long vCount = 0;
      // EntryIterator's constructor locks the tree again; this works because Java monitors are
      // reentrant.
      for(EntryIterator vIt = new EntryIterator(null, null); vIt.hasNext(); vIt.next()) {
        vCount++;
      }
      fSize = vCount;
    }
    return fSize;
  }

  /**
   * Iterator over the entries from pFrom (inclusive) to pTo (exclusive), null for no bound.
   */
  protected class EntryIterator implements Iterator<Map.Entry<K, V>> {
    /**
     * Rakes above the current leaf, with the child index taken in each in fStackIdx, used by
     * advance to reach the next leaf.
     */
    protected final ArrayList<ValueTreeRake> fStackRakes = new ArrayList<>();
    protected final ArrayList<Integer> fStackIdx = new ArrayList<>();
    protected ValueTreeSlotKV fSlot;
    /**
     * Index in fSlot of the next entry to read.
     */
    protected int fIdx;
    protected final Object fTo;
    /**
     * Entry already fetched by hasNext but not yet returned by next.
     */
    protected Map.Entry<K, V> fNext;
    /**
     * Key last returned by next, needed by remove; set back to null after a removal.
     */
    protected K fLast;

    protected EntryIterator(Object pFrom, Object pTo) {
      fTo = pTo;
      // The first descent runs under the lock; later steps lock again one at a time, so changes
      // made between steps are seen and iteration is not a snapshot.
      synchronized(ValueTree.this) {
        unmarshall();
        seek(pFrom, true);
      }
    }

    protected void seek(Object pFrom, boolean pInclusive) {
      fStackRakes.clear();
      fStackIdx.clear();
      ValueTreeNodeAbstract vNode = fRoot;
      while(vNode instanceof ValueTreeRake) {
        // With no lower bound the walk takes the leftmost child at every level.
        int vIdx = pFrom == null ? 0 : childIndex((ValueTreeRake) vNode, pFrom);
        fStackRakes.add((ValueTreeRake) vNode);
        fStackIdx.add(vIdx);
        vNode = child((ValueTreeRake) vNode, vIdx);
      }
      fSlot = (ValueTreeSlotKV) vNode;
      if(pFrom == null) {
        fIdx = 0;
      } else {
        int vPos = search(fSlot.fKeys, pFrom);
        // A key that is found is kept when inclusive and skipped otherwise; a key that is not
        // found starts at its insertion point. Example: over [10, 20, 30], 20 starts at 1
        // inclusive and 2 exclusive, and 25 starts at 2.
        fIdx = vPos >= 0 ? (pInclusive ? vPos : vPos + 1) : -(vPos + 1);
      }
    }

    protected void advance() {
      // Loops because a leaf may have no entries left. It moves to the next child of the deepest
      // rake that has one, popping exhausted rakes, then descends leftmost to a leaf.
      while(fSlot != null && fIdx >= fSlot.fKeys.size()) {
        if(fStackRakes.isEmpty()) {
          // Empty stack and no entries left: a null fSlot marks the end of iteration.
          fSlot = null;
          return;
        }
        int vTop = fStackRakes.size() - 1;
        ValueTreeRake vRake = fStackRakes.get(vTop);
        int vIdx = fStackIdx.get(vTop) + 1;
        if(vIdx < vRake.fChildren.size()) {
          fStackIdx.set(vTop, vIdx);
          ValueTreeNodeAbstract vNode = child(vRake, vIdx);
          while(vNode instanceof ValueTreeRake) {
            fStackRakes.add((ValueTreeRake) vNode);
            fStackIdx.add(0);
            vNode = child((ValueTreeRake) vNode, 0);
          }
          fSlot = (ValueTreeSlotKV) vNode;
          fIdx = 0;
        } else {
          fStackRakes.remove(vTop);
          fStackIdx.remove(vTop);
        }
      }
    }

    @Override
    public boolean hasNext() {
      // Prefetching into fNext lets repeated hasNext calls return true without skipping entries.
      if(fNext != null) return true;
      synchronized(ValueTree.this) {
        advance();
        if(fSlot == null) return false;
        Object vKey = fSlot.fKeys.get(fIdx);
        // The upper bound is exclusive; fSlot is cleared so later calls return false at once.
        if(fTo != null && compare(vKey, fTo) >= 0) {
          fSlot = null;
          return false;
        }
        // SimpleImmutableEntry rejects setValue, so changes go through put.
        fNext = new AbstractMap.SimpleImmutableEntry<K, V>((K) vKey, (V) fSlot.fValues.get(fIdx));
        fIdx++;
        return true;
      }
    }

    @Override
    public Map.Entry<K, V> next() {
      if(!hasNext()) throw new NoSuchElementException();
      Map.Entry<K, V> vResult = fNext;
      fNext = null;
      fLast = vResult.getKey();
      return vResult;
    }

    @Override
    public void remove() {
      // remove is allowed once after each next, as Iterator requires.
      if(fLast == null) throw new IllegalStateException();
      synchronized(ValueTree.this) {
        // Removing can unlink emptied leaves or collapse the root, leaving the saved stack stale.
        // Seeking exclusively past fNext's key keeps the prefetched entry; past the removed key
        // otherwise.
        ValueTree.this.remove(fLast);
        // The nodes may have changed: the position is found again.
        seek(fNext != null ? fNext.getKey() : fLast, false);
      }
      fLast = null;
    }
  }

  /**
   * The sorted map view of the tree; its sub-maps are read-only.
   */
  protected class View extends AbstractMap<K, V> implements SortedMap<K, V> {
    /**
     * Bounds of this view, null for none: fFrom is inclusive, fTo exclusive.
     */
    protected final Object fFrom;
    protected final Object fTo;

    protected View() {
      this(null, null);
    }

    protected View(Object pFrom, Object pTo) {
      fFrom = pFrom;
      fTo = pTo;
    }

    /**
     * Any bound makes the view a read-only sub-map.
     */
    protected boolean isSub() {
      return fFrom != null || fTo != null;
    }

    protected boolean inRange(Object pKey) {
      return (fFrom == null || compare(pKey, fFrom) >= 0) && (fTo == null || compare(pKey, fTo) < 0);
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
      return new AbstractSet<Map.Entry<K, V>>() {
        @Override
        public Iterator<Map.Entry<K, V>> iterator() {
          final EntryIterator vIt = new EntryIterator(fFrom, fTo);
          // The full view returns the EntryIterator itself, which supports removal. A sub-view
          // wraps it in an iterator without remove, whose default throws
          // UnsupportedOperationException.
          if(!isSub()) return vIt;
          return new Iterator<Map.Entry<K, V>>() {
            @Override
            public boolean hasNext() {
              return vIt.hasNext();
            }

            @Override
            public Map.Entry<K, V> next() {
              return vIt.next();
            }
          };
        }

        @Override
        public int size() {
          // The full view uses the tree's cached or counted size; a sub-view counts the entries in
          // its range on every call.
          if(!isSub()) return (int) ValueTree.this.size();
          int vCount = 0;
          for(Iterator<Map.Entry<K, V>> vIt = iterator(); vIt.hasNext(); vIt.next()) {
            vCount++;
          }
          return vCount;
        }
      };
    }

    @Override
    public int size() {
      return entrySet().size();
    }

    @Override
    public boolean isEmpty() {
      // Empty when one step of an iterator over the range finds nothing, without counting.
      return !new EntryIterator(fFrom, fTo).hasNext();
    }

    @Override
    public V get(Object pKey) {
      // Keys outside the bounds read as absent, without touching the tree.
      return pKey != null && inRange(pKey) ? ValueTree.this.get(pKey) : null;
    }

    @Override
    public boolean containsKey(Object pKey) {
      return pKey != null && inRange(pKey) && ValueTree.this.containsKey(pKey);
    }

    @Override
    public V put(K pKey, V pValue) {
      if(isSub()) throw new UnsupportedOperationException("Read-only view of the tree " + fStruct);
      return ValueTree.this.put(pKey, pValue);
    }

    @Override
    public V remove(Object pKey) {
      if(isSub()) throw new UnsupportedOperationException("Read-only view of the tree " + fStruct);
      return ValueTree.this.remove(pKey);
    }

    @Override
    public void clear() {
      if(isSub()) throw new UnsupportedOperationException("Read-only view of the tree " + fStruct);
      // Clears through the iterator, so each removal reseeks after the tree has changed.
      for(Iterator<Map.Entry<K, V>> vIt = entrySet().iterator(); vIt.hasNext();) {
        vIt.next();
        vIt.remove();
      }
    }

    @Override
    public Comparator<? super K> comparator() {
      // null: keys use their natural order, as compare does.
      return null;
    }

    protected Object max(Object pKey1, Object pKey2) {
      // Null stands for no bound, so the other key wins; otherwise the larger key wins, tightening
      // a lower bound.
      return pKey1 == null ? pKey2 : pKey2 == null ? pKey1 : compare(pKey1, pKey2) >= 0 ? pKey1 : pKey2;
    }

    protected Object min(Object pKey1, Object pKey2) {
      return pKey1 == null ? pKey2 : pKey2 == null ? pKey1 : compare(pKey1, pKey2) <= 0 ? pKey1 : pKey2;
    }

    @Override
    public SortedMap<K, V> subMap(K pFromKey, K pToKey) {
      // Requested bounds are intersected with this view's bounds, so a sub-map never reaches
      // outside its parent. Example: a view from 10 to 50 gives subMap(5, 30) the range 10 to 30.
      return new View(max(fFrom, pFromKey), min(fTo, pToKey));
    }

    @Override
    public SortedMap<K, V> headMap(K pToKey) {
      return new View(fFrom, min(fTo, pToKey));
    }

    @Override
    public SortedMap<K, V> tailMap(K pFromKey) {
      return new View(max(fFrom, pFromKey), fTo);
    }

    @Override
    public K firstKey() {
      EntryIterator vIt = new EntryIterator(fFrom, fTo);
      if(!vIt.hasNext()) throw new NoSuchElementException();
      return vIt.next().getKey();
    }

    @Override
    public K lastKey() {
      // Walks the whole range, as there is no backward traversal. Keys are never null, so a null
      // result means the range is empty.
      K vLast = null;
      for(EntryIterator vIt = new EntryIterator(fFrom, fTo); vIt.hasNext();) {
        vLast = vIt.next().getKey();
      }
      if(vLast == null) throw new NoSuchElementException();
      return vLast;
    }
  }

  // Value

  @Override
  protected void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
    // Body order must match writeToStream: the flag, then the size only when flagged, then the
    // root value.
    boolean vSizeStored = pReader.getAsBoolean();
    fSize = vSizeStored ? pReader.getAsLongDynLength() : -1;
    fRoot = pReader.getAsValue();
    // The decoded root belongs to this tree and has no record of its own.
    fRoot.attach(this, null);
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    pWriter.startValue(fStruct, 16383);
    // The size is written only when the config asks for it and it is known; otherwise the flag is
    // false and a reader recounts.
    boolean vSizeStored = getTreeConfig().isSizeStored() && fSize >= 0;
    pWriter.addAsBoolean(vSizeStored);
    if(vSizeStored) pWriter.addAsLongDynLength(fSize);
    pWriter.addAsValue(fRoot);
    pWriter.endValue(fStruct);
  }

  /**
   * The record holding the tree is saved: the changed nodes are saved, the removed ones deleted (or
   * all nodes when the tree is removed).
   */
  @Override
  public synchronized void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // The whole tree is going away: every node record below the root is deleted, each leaf's
    // entries are told, and pending lists are dropped.
    if(pRemovedValue) {
      unmarshall();
      deleteNodes(fRoot, getDb(), pStep, pRecord);
      fDirtyNodes.clear();
      fRecordsToDelete.clear();
    } else if(isUnmarshalled()) {
      IDatabase vDb = getDb();
      if(fRemovedValues != null) {
        // The list is detached before the callbacks, so values removed while they run start a new
        // list instead of changing the one being read.
        ArrayList<IValue<?>> vRemoved = fRemovedValues;
        fRemovedValues = null;
        for(IValue<?> vValue : vRemoved) {
          vValue.onPersist(pStep, pRecord, true);
        }
      }
      for(IRecordStruct<?> vRecord : fRecordsToDelete) {
        // Records never saved, with an invalid or new identity, are not deleted from the database.
        if(vRecord.getIdentity().isValid() && !vRecord.getIdentity().isNew()) vDb.delete(vRecord);
      }
      fRecordsToDelete.clear();
      // An inline root leaf is never in fDirtyNodes, so its entries are told here directly.
      if(fRoot instanceof ValueTreeSlotKV) ((ValueTreeSlotKV) fRoot).onPersistEntries(pStep, pRecord, false);
      // Copied and cleared before saving, so nodes marked dirty during the saves land in a fresh
      // list rather than the one this loop reads.
      ArrayList<ValueTreeNodeAbstract> vDirty = new ArrayList<>(fDirtyNodes);
      fDirtyNodes.clear();
      // Leaves first, so that inner nodes are written with the RIDs of their new children.
      vDirty.sort(Comparator.comparingInt(ValueTreeNodeAbstract::getLevel));
      for(ValueTreeNodeAbstract vNode : vDirty) {
        if(vNode instanceof ValueTreeSlotKV) ((ValueTreeSlotKV) vNode).onPersistEntries(pStep, pRecord, false);
        // The record is marked dirty so that save writes the node's current contents.
        vNode.fRecord.setDirty();
        vDb.save(vNode.fRecord);
      }
    }
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  protected void deleteNodes(ValueTreeNodeAbstract pNode, IDatabase pDb, PersistEvent pStep, IRecordStruct<?> pRecord) {
    if(pNode instanceof ValueTreeRake) {
      ValueTreeRake vRake = (ValueTreeRake) pNode;
      // Each child is deleted after its own subtree; the inline root itself is not deleted here.
      for(int i = 0; i < vRake.fChildren.size(); i++) {
        ValueTreeNodeAbstract vChild = child(vRake, i);
        deleteNodes(vChild, pDb, pStep, pRecord);
        // A record never saved has nothing to delete.
        if(!vChild.fRecord.getIdentity().isNew()) pDb.delete(vChild.fRecord);
      }
    } else {
      ((ValueTreeSlotKV) pNode).onPersistEntries(pStep, pRecord, true);
    }
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    unmarshall();
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    // Entries are visited in key order only when the visitor asks to go into this value;
    // stopVisiting from any entry ends the whole visit at once.
    if(vResult == IValueVisitor.Result.gotoNext) {
      for(EntryIterator vIt = new EntryIterator(null, null); vIt.hasNext();) {
        Object vValue = vIt.next().getValue();
        if(vValue instanceof IValue && ((IValue<?>) vValue).accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
      }
    }
    return vResult.returnResult();
  }

  @Override
  public <RET extends IValue<SortedMap<K, V>>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    ValueTree<K, V> vFrom = (ValueTree<K, V>) pFromValue;
    // Existing entries are cleared first, so the result holds exactly the source's entries, with
    // IValue values copied for this tree.
    fView.clear();
    for(Map.Entry<K, V> vEntry : vFrom.getPojo().entrySet()) {
      V vValue = vEntry.getValue();
      fView.put(vEntry.getKey(), vValue instanceof IValue ? (V) ((IValue<?>) vValue).copy(this, pObjective) : vValue);
    }
    return (RET) this;
  }

  @Override
  public String toString() {
    // Shows ? while the size is unknown, e.g. for a tree read without a stored size and not yet
    // counted.
    return String.valueOf(fStruct) + "[" + (fSize >= 0 ? fSize : "?") + "]";
  }
}

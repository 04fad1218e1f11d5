package eu.velvevo.orient.recordstruct.lib.bigable;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.tree.StructTree;
import eu.velvevo.orient.recordstruct.struct.ExtendedStructId;
import eu.velvevo.orient.recordstruct.struct.Struct;

/**
 * Struct of collections which may become big ("bigable"): with a tree struct, the entries of a
 * sorted map ({@link ValueBigableSortedMap}) move to a tree above a maximum and come back under a
 * minimum. Without tree, the entries stay in the record of their owner.
 */
public class StructBigableCollection<V extends IValue> extends Struct<V> {

  protected StructTree<?> fStructTree;
  /**
   * -1 means no maximum: onSizeChanged of the sorted map never moves the entries to a tree.
   */
  protected int fMaxEntriesInRecord = -1;
  /**
   * -1 means no minimum: a size is never under -1, so the entries never come back in the record.
   */
  protected int fMinEntriesInTree = -1;

  public StructBigableCollection(ExtendedStructId pExtendedId, Class<? extends IValue> pValueClass) {
    super(pExtendedId, pValueClass);
  }

  public StructBigableCollection(ExtendedStructId pExtendedId, Class<? extends IValue> pValueClass, String pName) {
    super(pExtendedId, pValueClass, pName);
  }

  public StructBigableCollection(int pCoreStructId, Class<? extends IValue> pValueClass, String pName) {
    super(pCoreStructId, pValueClass, pName);
  }

  /**
   * @param pMaxEntriesInRecord entries above which the collection moves to a tree.
   * @param pMinEntriesInTree entries under which it comes back in the record.
   */
  public <RET extends StructBigableCollection<?>> RET setStructTree(StructTree<?> pStructTree, int pMaxEntriesInRecord, int pMinEntriesInTree) {
    // Nothing checks that the minimum is under the maximum. Returns this, cast to the caller's
    // type for chaining.
    fStructTree = pStructTree;
    fMaxEntriesInRecord = pMaxEntriesInRecord;
    fMinEntriesInTree = pMinEntriesInTree;
    return (RET) this;
  }

  public StructTree<?> getStructTree() {
    return fStructTree;
  }

  public int getMaxEntriesInRecord() {
    return fMaxEntriesInRecord;
  }

  public int getMinEntriesInTree() {
    return fMinEntriesInTree;
  }
}

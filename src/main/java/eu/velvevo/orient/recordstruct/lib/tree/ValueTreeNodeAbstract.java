package eu.velvevo.orient.recordstruct.lib.tree;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IStructList;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableLazyAbstract;

import java.util.ArrayList;
import java.util.List;

/**
 * Node of a {@link ValueTree}: sorted keys, written as a list of the tree's keys struct. A node is
 * either the root, inline in the tree value, or the root value of its own record.
 */
public abstract class ValueTreeNodeAbstract extends ValueUpdatableLazyAbstract<List<Object>> {

  /**
   * Immutable, so a node keeps the struct it was built or read with.
   */
  protected final IStruct<?> fStruct;
  protected ArrayList<Object> fKeys;

  /** The tree of the node, once attached. */
  protected ValueTree<?, ?> fTree;

  /** Record holding the node, null for the root. */
  protected IRecordStruct<?> fRecord;

  protected ValueTreeNodeAbstract(IStruct<?> pStruct, IValueOwnerAware pOwner) {
    super(pOwner);
    fStruct = pStruct;
    fKeys = new ArrayList<>();
  }

  /**
   * Read lazily: fKeys stays null until unmarshall() reads the stream, so every access goes
   * through unmarshall() first.
   */
  protected ValueTreeNodeAbstract(IStruct<?> pStruct, StructReader pReader, int pPosition, int pLen, IValueOwnerAware pOwner) {
    super(pReader, pPosition, pLen, pOwner);
    fStruct = pStruct;
  }

  @Override
  public IStruct<?> getStruct() {
    return fStruct;
  }

  @Override
  public List<Object> getPojo() {
    unmarshall();
    return fKeys;
  }

  /**
   * @return the number of entries (slot) or children (rake).
   */
  public abstract int getCount();

  /**
   * @return 0 for a slot, else one more than the level of the children.
   */
  public abstract int getLevel();

  /**
   * The node belongs to pTree, in pRecord (null for the root).
   */
  protected void attach(ValueTree<?, ?> pTree, IRecordStruct<?> pRecord) {
    // Loads the node before the tree becomes its owner; from then on setDirty also reports to
    // pTree.
    unmarshall();
    fTree = pTree;
    fRecord = pRecord;
    fOwner = pTree;
  }

  @Override
  public void setDirty() {
    super.setDirty();
    // Before attach fTree is null and only the owner is told.
    if(fTree != null) fTree.onNodeDirty(this);
  }

  protected void readKeys(StructReader pReader) {
    IValue<?> vKeys = pReader.getAsValue();
    // Copied into a plain list, so the node holds its keys apart from the value read.
    fKeys = new ArrayList<>((List<Object>) vKeys);
  }

  protected void writeKeys(IStructWriter pWriter) {
    // Requires attach: with fTree still null this throws a NullPointerException.
    IStructList<?> vStruct = fTree.getTreeConfig().getKeysStruct();
    // Temporary list without owner: filling it must not mark this node dirty.
    IValue<?> vKeys = vStruct.newValue(fKeys.size(), null);
    ((List<Object>) vKeys).addAll(fKeys);
    pWriter.addAsValue(vKeys);
  }

  /**
   * Nodes are not copied: a tree copies its entries.
   */
  @Override
  public <RET extends IValue<List<Object>>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    throw new UnsupportedOperationException("Tree nodes are not copied.");
  }
}

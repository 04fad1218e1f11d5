package eu.velvevo.orient.recordstruct.lib.tree;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IStructList;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Leaf node of a tree: the keys then the values, each written as a list of the tree's struct.
 */
public class ValueTreeSlotKV extends ValueTreeNodeAbstract {

  protected ArrayList<Object> fValues;

  public ValueTreeSlotKV(IStruct<?> pStruct, IValueOwnerAware pOwner) {
    super(pStruct, pOwner);
    fValues = new ArrayList<>();
  }

  /**
   * Keys and values stay unset until readFromStream runs through unmarshall().
   */
  protected ValueTreeSlotKV(IStruct<?> pStruct, StructReader pReader, int pPosition, int pLen, IValueOwnerAware pOwner) {
    super(pStruct, pReader, pPosition, pLen, pOwner);
  }

  @Override
  public int getCount() {
    unmarshall();
    return fKeys.size();
  }

  @Override
  public int getLevel() {
    return 0;
  }

  @Override
  protected void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
    // Read order must match writeToStream: keys, then values.
    readKeys(pReader);
    IValue<?> vValues = pReader.getAsValue();
    fValues = new ArrayList<>((List<Object>) vValues);
    // Entries taken from the list read are made owned by this node, so their changes reach it.
    ownValues();
  }

  /**
   * Only IValue entries get an owner; plain objects such as strings or numbers are left as they
   * are.
   */
  protected void ownValues() {
    for(Object vValue : fValues) {
      if(vValue instanceof IValue) ((IValue<?>) vValue).setOwner(this);
    }
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    pWriter.startValue(fStruct, 16383);
    writeKeys(pWriter);
    // Requires attach, like writeKeys.
    IStructList<?> vStruct = fTree.getTreeConfig().getValuesStruct();
    // No owner, so filling this temporary list does not mark the node dirty.
    IValue<?> vValues = vStruct.newValue(fValues.size(), null);
    ((List<Object>) vValues).addAll(fValues);
    pWriter.addAsValue(vValues);
    // The values were owned by the list written: they are owned by the node again.
    ownValues();
    pWriter.endValue(fStruct);
  }

  /**
   * The tree is persisted: the values of this node are told.
   */
  protected void onPersistEntries(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // Reads the node first, so a node never loaded still tells its values.
    unmarshall();
    for(Object vValue : fValues) {
      if(vValue instanceof IValue) ((IValue<?>) vValue).onPersist(pStep, pRecord, pRemovedValue);
    }
  }
}

/*
 * Struct of leaf tree nodes. readValue wraps the reader's current position and length in a
 * ValueTreeSlotKV; toValue can only build a fresh empty leaf.
 */
package eu.velvevo.orient.recordstruct.lib.tree;

import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

/**
 * Struct of the leaf nodes of the trees ({@link ValueTreeSlotKV}).
 */
public class StructTreeSlotKV extends StructAbstract<ValueTreeSlotKV> {

  public StructTreeSlotKV(int pCoreStructId) {
    super(pCoreStructId, -6, "treeSlotKV");
  }

  @Override
  public ValueTreeSlotKV readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    return new ValueTreeSlotKV(this, pReader, pReader.getPosition(), pLen, pOwner);
  }

  @Override
  public ValueTreeSlotKV toValue(Object pPojo, IValueOwnerAware pOwner) {
    // Any non-null object is rejected with ConversionException; null yields a new empty leaf owned
    // by pOwner.
    if(pPojo != null) throw new ConversionException(this, pPojo);
    return new ValueTreeSlotKV(this, pOwner);
  }
}

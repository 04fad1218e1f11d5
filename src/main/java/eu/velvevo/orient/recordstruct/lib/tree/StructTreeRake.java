/*
 * Struct of inner tree nodes. readValue wraps the reader's current position and length in a
 * ValueTreeRake; toValue can only build a fresh empty rake.
 */
package eu.velvevo.orient.recordstruct.lib.tree;

import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

/**
 * Struct of the inner nodes of the trees ({@link ValueTreeRake}).
 */
public class StructTreeRake extends StructAbstract<ValueTreeRake> {

  public StructTreeRake(int pCoreStructId) {
    super(pCoreStructId, -6, "treeRake");
  }

  @Override
  public ValueTreeRake readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    return new ValueTreeRake(this, pReader, pReader.getPosition(), pLen, pOwner);
  }

  @Override
  public ValueTreeRake toValue(Object pPojo, IValueOwnerAware pOwner) {
    // Any non-null object is rejected with ConversionException. null yields a new empty rake,
    // built with level 1.
    if(pPojo != null) throw new ConversionException(this, pPojo);
    return new ValueTreeRake(this, 1, pOwner);
  }
}

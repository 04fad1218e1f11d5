/*
 * Maps null to the single shared ValueNull.NULL instance in both directions.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

/**
 * Struct of {@link ValueNull}: no body.
 */
public class StructNull extends StructAbstract<ValueNull> {

  public StructNull(int pCoreStructId) {
    super(pCoreStructId, 0, null);
  }

  @Override
  public ValueNull readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    // Nothing is read: the body is empty, and the same instance is always returned.
    return ValueNull.NULL;
  }

  @Override
  public ValueNull toValue(Object pPojo, IValueOwnerAware pOwner) {
    if(pPojo == null || pPojo == ValueNull.NULL) return ValueNull.NULL;
    throw new ConversionException(this, pPojo);
  }
}

/*
 * Converts between stream bytes, integral Java numbers and ValueLong, reading one long from the
 * stream.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

/**
 * Struct of {@link ValueLong}, bound to {@link Long}: an 8-byte body.
 */
public class StructLong extends StructAbstract<ValueLong> {

  public StructLong(int pCoreStructId) {
    super(pCoreStructId, 8, null);
    addBindingClass(Long.class);
  }

  @Override
  public ValueLong readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    return new ValueLong(pReader.getAsLong());
  }

  @Override
  public ValueLong toValue(Object pPojo, IValueOwnerAware pOwner) {
    if(pPojo == null) return new ValueLong(0);
    if(pPojo instanceof ValueLong) return (ValueLong) pPojo;
    // Only integral types are widened, so Integer 42 gives 42L. Double, Float, BigInteger and
    // other Numbers throw ConversionException instead of being rounded or truncated. Null converts
    // to 0.
    if(pPojo instanceof Long || pPojo instanceof Integer || pPojo instanceof Short || pPojo instanceof Byte) return new ValueLong(((Number) pPojo).longValue());
    throw new ConversionException(this, pPojo);
  }
}

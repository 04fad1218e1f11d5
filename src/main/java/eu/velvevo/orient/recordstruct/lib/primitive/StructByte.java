/*
 * Converts between stream bytes, Byte and ValueByte, reading one byte from the stream.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

/**
 * Struct of {@link ValueByte}, bound to {@link Byte}: a 1-byte body.
 */
public class StructByte extends StructAbstract<ValueByte> {

  public StructByte(int pCoreStructId) {
    super(pCoreStructId, 1, null);
    addBindingClass(Byte.class);
  }

  @Override
  public ValueByte readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    return new ValueByte(pReader.getAsByte());
  }

  @Override
  public ValueByte toValue(Object pPojo, IValueOwnerAware pOwner) {
    // Null converts to 0. Only Byte is accepted: an Integer, even 1, throws ConversionException
    // rather than being narrowed.
    if(pPojo == null) return new ValueByte((byte) 0);
    if(pPojo instanceof ValueByte) return (ValueByte) pPojo;
    if(pPojo instanceof Byte) return new ValueByte((Byte) pPojo);
    throw new ConversionException(this, pPojo);
  }
}

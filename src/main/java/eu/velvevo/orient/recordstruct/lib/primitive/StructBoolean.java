/*
 * Converts between stream bytes, Boolean and ValueBoolean, reading one boolean from the stream.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

/**
 * Struct of {@link ValueBoolean}, bound to {@link Boolean}: a 1-byte body.
 */
public class StructBoolean extends StructAbstract<ValueBoolean> {

  public StructBoolean(int pCoreStructId) {
    super(pCoreStructId, 1, null);
    addBindingClass(Boolean.class);
  }

  @Override
  public ValueBoolean readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    return ValueBoolean.valueOf(pReader.getAsBoolean());
  }

  @Override
  public ValueBoolean toValue(Object pPojo, IValueOwnerAware pOwner) {
    // Null converts to false. Any type other than ValueBoolean or Boolean, such as a String
    // "true", throws ConversionException.
    if(pPojo == null) return ValueBoolean.FALSE;
    if(pPojo instanceof ValueBoolean) return (ValueBoolean) pPojo;
    if(pPojo instanceof Boolean) return ValueBoolean.valueOf((Boolean) pPojo);
    throw new ConversionException(this, pPojo);
  }
}

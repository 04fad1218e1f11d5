package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

/**
 * Struct of {@link ValueString}, bound to {@link String}: the body is the UTF-8 bytes, its length
 * being the value length.
 */
public class StructString extends StructAbstract<ValueString> {

  public StructString(int pCoreStructId) {
    super(pCoreStructId, -6, null);
    addBindingClass(String.class);
  }

  @Override
  public ValueString readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    // pLen is the byte length of the body, not a character count.
    return new ValueString(pReader.readString(pLen));
  }

  @Override
  public ValueString toValue(Object pPojo, IValueOwnerAware pOwner) {
    // null converts to an empty string, not to a null value.
    if(pPojo == null) return new ValueString("");
    if(pPojo instanceof ValueString) return (ValueString) pPojo;
    // Any CharSequence is accepted and stored through toString.
    if(pPojo instanceof CharSequence) return new ValueString(pPojo.toString());
    throw new ConversionException(this, pPojo);
  }
}

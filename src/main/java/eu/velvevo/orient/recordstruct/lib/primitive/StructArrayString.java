/*
 * Converts between stream bytes, Java String arrays and ValueArrayString. The stream holds a count
 * followed by that many strings.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

import java.util.Collection;

/**
 * Struct of {@link ValueArrayString}, bound to String[].
 */
public class StructArrayString extends StructAbstract<ValueArrayString> {

  public StructArrayString(int pCoreStructId) {
    super(pCoreStructId, -6, null);
    addBindingClass(String[].class);
  }

  @Override
  public ValueArrayString readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    // The count is read first and sizes the array. A count of 0 gives an empty array and no string
    // reads.
    String[] vResult = new String[pReader.getAsIntDynLength()];
    for(int i = 0; i < vResult.length; i++) {
      vResult[i] = pReader.getAsString();
    }
    return new ValueArrayString(vResult);
  }

  @Override
  public ValueArrayString toValue(Object pPojo, IValueOwnerAware pOwner) {
    if(pPojo == null) return new ValueArrayString();
    // An existing ValueArrayString is returned as the same instance, not copied.
    if(pPojo instanceof ValueArrayString) return (ValueArrayString) pPojo;
    if(pPojo instanceof String[]) return new ValueArrayString((String[]) pPojo);
    // Each element must be a String, or toArray throws ArrayStoreException; a list of "a" and "b"
    // gives an array of two.
    if(pPojo instanceof Collection) return new ValueArrayString(((Collection<?>) pPojo).toArray(new String[0]));
    throw new ConversionException(this, pPojo);
  }
}

/*
 * Wraps a String array as an immutable array-of-strings value. writeValue emits the element count
 * as a dynamic-length int, then each string in array order. equals, hashCode and toString all work
 * element by element on the array.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.value.ValueImmutableAbstract;

import java.util.Arrays;

/**
 * Immutable array of strings: count then strings.
 */
public class ValueArrayString extends ValueImmutableAbstract<String[]> {

  protected final String[] fValue;

  public ValueArrayString(String... pValue) {
    // A null argument becomes an empty array, so fValue is never null and the methods below need
    // no null check. A non-null array is stored as given, not copied.
    fValue = pValue != null ? pValue : new String[0];
  }

  @Override
  public IStruct<?> getStruct() {
    return TypesBase.ARRAY_STRING;
  }

  /**
   * @return the array itself, not to be modified.
   */
  @Override
  public String[] getPojo() {
    return fValue;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(TypesBase.ARRAY_STRING, 127);
    pWriter.addAsIntDynLength(fValue.length);
    for(String vString : fValue) {
      pWriter.addAsString(vString);
    }
    pWriter.endValue(TypesBase.ARRAY_STRING);
  }

  @Override
  public boolean equals(Object pObj) {
    // Arrays.equals compares length and then each element in order, so ["a","b"] and ["b","a"]
    // differ.
    return pObj instanceof ValueArrayString && Arrays.equals(fValue, ((ValueArrayString) pObj).fValue);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(fValue);
  }

  @Override
  public String toString() {
    return Arrays.toString(fValue);
  }
}

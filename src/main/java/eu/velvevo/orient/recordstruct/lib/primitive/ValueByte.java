/*
 * Immutable value holding one byte, written as a byte body; two values are equal when their bytes
 * are.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.value.ValueImmutableAbstract;

public class ValueByte extends ValueImmutableAbstract<Byte> {

  protected final byte fValue;

  public ValueByte(byte pValue) {
    fValue = pValue;
  }

  @Override
  public IStruct<?> getStruct() {
    return TypesBase.BYTE;
  }

  @Override
  public Byte getPojo() {
    return fValue;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(TypesBase.BYTE, 1);
    pWriter.addAsByte(fValue);
    pWriter.endValue(TypesBase.BYTE);
  }

  @Override
  public boolean equals(Object pObj) {
    return pObj instanceof ValueByte && ((ValueByte) pObj).fValue == fValue;
  }

  @Override
  public int hashCode() {
    // The byte widens to int with its sign, so -1 hashes to -1, and equal bytes give equal hashes
    // as equals requires.
    return fValue;
  }
}

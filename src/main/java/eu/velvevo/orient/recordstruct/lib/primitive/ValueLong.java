/*
 * Immutable value holding one long, written with addAsLong; equality compares the raw long and
 * hashing uses Long.hashCode.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.value.ValueImmutableAbstract;

public class ValueLong extends ValueImmutableAbstract<Long> {

  protected final long fValue;

  public ValueLong(long pValue) {
    fValue = pValue;
  }

  @Override
  public IStruct<?> getStruct() {
    return TypesBase.LONG;
  }

  @Override
  public Long getPojo() {
    return fValue;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(TypesBase.LONG, 8);
    pWriter.addAsLong(fValue);
    pWriter.endValue(TypesBase.LONG);
  }

  @Override
  public boolean equals(Object pObj) {
    return pObj instanceof ValueLong && ((ValueLong) pObj).fValue == fValue;
  }

  @Override
  public int hashCode() {
    // Long.hashCode folds the high 32 bits into the low ones by XOR, e.g. 1L << 32 hashes to 1.
    return Long.hashCode(fValue);
  }
}

/*
 * The null value: the shared instance NULL, whose plain value is null and whose body is empty.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.value.ValueImmutableAbstract;

/**
 * The null value: written where an optional value is absent (a single struct id byte).
 */
public class ValueNull extends ValueImmutableAbstract<Object> {

  public static final ValueNull NULL = new ValueNull();

  /**
   * Protected, so code outside the package that is not a subclass uses NULL.
   */
  protected ValueNull() {
  }

  @Override
  public IStruct<?> getStruct() {
    return TypesBase.NULL;
  }

  @Override
  public Object getPojo() {
    return null;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    // Only the start and end calls are made, with 0 as the number, so nothing is added as body.
    pWriter.startValue(TypesBase.NULL, 0);
    pWriter.endValue(TypesBase.NULL);
  }

  @Override
  public String toString() {
    return "null";
  }
}

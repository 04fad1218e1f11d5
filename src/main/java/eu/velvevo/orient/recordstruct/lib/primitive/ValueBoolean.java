/*
 * Boolean value limited to the constants TRUE and FALSE, which valueOf chooses between; the body
 * written is the single boolean.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.value.ValueImmutableAbstract;

/**
 * Boolean value; only the two shared instances exist.
 */
public class ValueBoolean extends ValueImmutableAbstract<Boolean> {

  public static final ValueBoolean TRUE = new ValueBoolean(true);
  public static final ValueBoolean FALSE = new ValueBoolean(false);

  protected final boolean fValue;

  /**
   * Protected, so code outside the package that is not a subclass gets its values from TRUE, FALSE
   * or valueOf.
   */
  protected ValueBoolean(boolean pValue) {
    fValue = pValue;
  }

  public static ValueBoolean valueOf(boolean pValue) {
    // Returns a shared constant instead of allocating, e.g. valueOf(true) == TRUE.
    return pValue ? TRUE : FALSE;
  }

  @Override
  public IStruct<?> getStruct() {
    return TypesBase.BOOLEAN;
  }

  @Override
  public Boolean getPojo() {
    return fValue;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(TypesBase.BOOLEAN, 1);
    pWriter.addAsBoolean(fValue);
    pWriter.endValue(TypesBase.BOOLEAN);
  }
}

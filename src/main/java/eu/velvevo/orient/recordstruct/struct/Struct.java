package eu.velvevo.orient.recordstruct.struct;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;

/**
 * Struct of a value class which implements {@link IValueInitable} and has a public no-arg
 * constructor. Its body length is written as a variable-length int.
 */
public class Struct<V extends IValue> extends StructAbstract<V> {

  protected final Class<? extends IValue> fValueClass;

  public Struct(ExtendedStructId pExtendedId, Class<? extends IValue> pValueClass) {
    this(pExtendedId, pValueClass, null);
  }

  public Struct(ExtendedStructId pExtendedId, Class<? extends IValue> pValueClass, String pName) {
    // The name defaults to the simple name of the value class.
    super(pExtendedId, -6, pName != null ? pName : pValueClass.getSimpleName());
    fValueClass = pValueClass;
  }

  public Struct(int pCoreStructId, Class<? extends IValue> pValueClass, String pName) {
    super(pCoreStructId, -6, pName != null ? pName : pValueClass.getSimpleName());
    fValueClass = pValueClass;
  }

  public Class<? extends IValue> getValueClass() {
    return fValueClass;
  }

  /**
   * A value of this struct is copied for the new owner; any other object (null included) is given
   * to {@link IValueInitable#initFromPojo} of a new value.
   */
  @Override
  public V toValue(Object pPojo, IValueOwnerAware pOwner) {
    // A value already of this class is never shared: it is duplicated under pOwner.
    if(pPojo != null && fValueClass.isInstance(pPojo)) {
      return (V) ((IValue<?>) pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
    }
    V vValue = newInstance(pOwner);
    ((IValueInitable) vValue).initFromPojo(this, pPojo);
    return vValue;
  }

  @Override
  public V readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    V vValue = newInstance(pOwner);
    ((IValueInitable) vValue).initFromStream(this, pReader, pLen, true);
    return vValue;
  }

  protected V newInstance(IValueOwnerAware pOwner) {
    try {
      // Needs a no-arg constructor; any reflection failure is rethrown as ScException naming the
      // class and the struct.
      V vValue = (V) fValueClass.getDeclaredConstructor().newInstance();
      // The owner is set before initFromPojo or initFromStream runs.
      vValue.setOwner(pOwner);
      return vValue;
    } catch(ReflectiveOperationException e) {
      throw new ScException("Value class " + fValueClass.getName() + " of struct " + this + " can not be instantiated.", e);
    }
  }
}

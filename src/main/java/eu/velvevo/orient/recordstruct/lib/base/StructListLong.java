/*
 * Struct for ValueListLong. Its -6 code gives it a dynamic length prefix in StructWriter.
 * readValue hands the reader and length to the value. toValue accepts null, which gives an empty
 * list; an existing ValueListLong, which is copied for duplicate under the new owner; or any List,
 * which is converted entry by entry. Anything else raises ConversionException.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.orient.recordstruct.IStructList;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

import java.util.List;

/**
 * Struct of {@link ValueListLong}: the entries, 8 bytes each, without count.
 */
public class StructListLong extends StructAbstract<ValueListLong> implements IStructList<ValueListLong> {

  public StructListLong(int pCoreStructId, String pName) {
    // -6 asks StructWriter.startValue for a dynamic length prefix.
    super(pCoreStructId, -6, pName);
  }

  @Override
  public ValueListLong readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    return new ValueListLong(this, pReader, pLen, pOwner);
  }

  @Override
  public ValueListLong newValue(int pDefaultCapacity, IValueOwnerAware pOwner) {
    return new ValueListLong(this, pDefaultCapacity, pOwner);
  }

  @Override
  public ValueListLong toValue(Object pPojo, IValueOwnerAware pOwner) {
    // An empty list with room for 10 entries stands in for null.
    if(pPojo == null) return new ValueListLong(this, 10, pOwner);
    // A copy rather than the same object, so the result belongs to pOwner and not to the source's
    // owner.
    if(pPojo instanceof ValueListLong) return (ValueListLong) ((ValueListLong) pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
    if(pPojo instanceof List) return new ValueListLong(this, (List<?>) pPojo, pOwner);
    throw new ConversionException(this, pPojo);
  }
}

/*
 * Struct for ValueListRID, with the same -6 dynamic length prefix as the other list structs.
 * readValue gives the reader and length to the value. toValue turns null into an empty list,
 * copies an existing ValueListRID for duplicate under the new owner, and builds from any List.
 * Every other input raises ConversionException.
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
 * Struct of {@link ValueListRID}: the entries, 10 bytes each, without count.
 */
public class StructListRID extends StructAbstract<ValueListRID> implements IStructList<ValueListRID> {

  public StructListRID(int pCoreStructId, String pName) {
    // -6 selects the dynamic length prefix in StructWriter.startValue.
    super(pCoreStructId, -6, pName);
  }

  @Override
  public ValueListRID readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    return new ValueListRID(this, pReader, pLen, pOwner);
  }

  @Override
  public ValueListRID newValue(int pDefaultCapacity, IValueOwnerAware pOwner) {
    return new ValueListRID(this, pDefaultCapacity, pOwner);
  }

  @Override
  public ValueListRID toValue(Object pPojo, IValueOwnerAware pOwner) {
    // null gives an empty list with room for 10 RIDs.
    if(pPojo == null) return new ValueListRID(this, 10, pOwner);
    // Copied, so the new list is owned by pOwner and not shared with the source.
    if(pPojo instanceof ValueListRID) return (ValueListRID) ((ValueListRID) pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
    if(pPojo instanceof List) return new ValueListRID(this, (List<?>) pPojo, pOwner);
    throw new ConversionException(this, pPojo);
  }
}

/*
 * Struct type of the key list of the blobs index tree: it builds the value from a stored list at
 * the reader position, creates empty lists, and converts pojos into its value.
 */
package eu.velvevo.orient.manager.blob.impl;

import eu.velvevo.orient.recordstruct.IStructList;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueListString;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

import java.util.List;

/**
 * Keys of the blobs index tree: blob paths, as a list of strings.
 */
public class StructBlobIndexKeys extends StructAbstract<ValueListString> implements IStructList<ValueListString> {

  public StructBlobIndexKeys(int pCoreStructId) {
    super(pCoreStructId, -6, "blobIndexKeys");
  }

  @Override
  public ValueListString readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    return new ValueListString(this, pReader, pReader.getPosition(), pLen, pOwner);
  }

  @Override
  public ValueListString newValue(int pDefaultCapacity, IValueOwnerAware pOwner) {
    return new ValueListString(this, pDefaultCapacity, pOwner);
  }

  @Override
  public ValueListString toValue(Object pPojo, IValueOwnerAware pOwner) {
    // A null pojo gives an empty list with an initial capacity of 10.
    if(pPojo == null) return newValue(10, pOwner);
    // An existing list value is duplicated for the new owner with the forDuplicate objective.
    if(pPojo instanceof ValueListString) return (ValueListString) ((ValueListString) pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
    if(pPojo instanceof List) {
      ValueListString vList = newValue(((List<?>) pPojo).size(), pOwner);
      // Any other List is copied into a new list sized to it; an object that is not a List raises
      // ConversionException.
      vList.addAll((List<String>) pPojo);
      return vList;
    }
    throw new ConversionException(this, pPojo);
  }
}

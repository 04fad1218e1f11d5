/*
 * Holds a list of strings as a record value, stored as a dynamic-length count followed by each
 * string in order. Constructors either size an empty list, fill it from a given list, or pass a
 * reader, position and length to the base class for decoding. readFromStream and writeToStream are
 * the two halves of the one format, so a change to either must be made in both. The struct is the
 * shared list-of-strings struct unless a constructor is given another.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.types.TypesBase;

import java.util.ArrayList;
import java.util.List;

/**
 * List of strings: count then strings.
 */
public class ValueListString extends ValueListAbstract<String> {

  /** Struct of the list, {@link TypesBase#LIST_STRING} by default. */
  protected IStruct<?> fStruct = TypesBase.LIST_STRING;

  public ValueListString(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  public ValueListString(IStruct<?> pStruct, int pCapacity, IValueOwnerAware pOwner) {
    super(pCapacity, pOwner);
    // A null pStruct is stored as given and is then what getStruct and writeToStream use.
    fStruct = pStruct;
  }

  public ValueListString(IStruct<?> pStruct, StructReader pReader, int pPosition, int pLen, IValueOwnerAware pOwner) {
    super(pReader, pPosition, pLen, pOwner);
    fStruct = pStruct;
  }

  public ValueListString(int pCapacity, IValueOwnerAware pOwner) {
    super(pCapacity, pOwner);
  }

  public ValueListString(List<String> pValue, IValueOwnerAware pOwner) {
    // The capacity matches the source size, then every entry is appended in order; a null pValue
    // fails on size().
    super(pValue.size(), pOwner);
    fList.addAll(pValue);
  }

  protected ValueListString(StructReader pReader, int pPosition, int pLen, IValueOwnerAware pOwner) {
    super(pReader, pPosition, pLen, pOwner);
  }

  @Override
  public IStruct<?> getStruct() {
    return fStruct;
  }

  @Override
  public <RET extends IValue<List<String>>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    unmarshall();
    // The unchecked cast means pFromValue must itself implement List; its entries replace this
    // list's entries.
    List<String> vFrom = (List<String>) pFromValue;
    clear();
    addAll(vFrom);
    return (RET) this;
  }

  @Override
  protected void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
    // The count comes first and pre-sizes the new list; a count of zero gives an empty list and
    // reads no strings.
    int vCount = pReader.getAsIntDynLength();
    fList = new ArrayList<>(vCount);
    for(int i = 0; i < vCount; i++) {
      fList.add(pReader.getAsString());
    }
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    IStruct<?> vStruct = getStruct();
    pWriter.startValue(vStruct, 16383);
    // The count is written before the strings, as readFromStream expects.
    pWriter.addAsIntDynLength(fList.size());
    for(String vEntry : fList) {
      pWriter.addAsString(vEntry);
    }
    pWriter.endValue(vStruct);
  }
}

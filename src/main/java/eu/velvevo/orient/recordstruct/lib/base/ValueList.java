/*
 * List value whose entries are either plain Java objects or values owned by the list. It is
 * written as a dynamic count followed by each entry as a complete value. Plain entries are
 * converted with StructProvider.toValue on write, and every read value goes through
 * StructProvider.fromValue. onAddEntry refuses a value owned elsewhere unless the struct's check
 * mode is noCheck.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.StructProvider;
import eu.velvevo.orient.recordstruct.types.TypesBase;

import java.util.ArrayList;
import java.util.List;

/**
 * List of values. Entries of a plain Java type (string, number, RID...) are kept as such and
 * written as the value of their bound struct; other entries are values owned by the list.
 */
public class ValueList<E> extends ValueListAbstract<E> {

  protected final StructList fStruct;

  public ValueList(IValueOwnerAware pOwner) {
    // Uses the shared TypesBase.LIST struct and an initial capacity of 10.
    this(TypesBase.LIST, 10, pOwner);
  }

  public ValueList(StructList pStruct, int pCapacity, IValueOwnerAware pOwner) {
    super(pCapacity, pOwner);
    fStruct = pStruct;
  }

  protected ValueList(StructList pStruct, StructReader pReader, int pPosition, int pLen, IValueOwnerAware pOwner) {
    super(pReader, pPosition, pLen, pOwner);
    fStruct = pStruct;
  }

  @Override
  public IStruct<?> getStruct() {
    return fStruct;
  }

  @Override
  protected E onAddEntry(E pEntry) {
    if(pEntry instanceof IValue) {
      IValue<?> vValue = (IValue<?>) pEntry;
      IValueOwnerAware vOwner = vValue.getOwner();
      // Refused only when the value has another owner and the struct is in check mode; otherwise
      // the superclass makes this list its owner.
      if(vOwner != null && vOwner != this && fStruct.getMoveEntriesCheck() == StructList.MoveEntriesCheck.check) {
        throw new ScException("Value " + vValue.getStruct() + " already owned by another value, it can not be added to the list " + fStruct + ".");
      }
    }
    return super.onAddEntry(pEntry);
  }

  @Override
  public <RET extends IValue<List<E>>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    // Decoding first makes clear() act on real entries, so the old value entries are recorded as
    // removed.
    unmarshall();
    // The source must itself be a List.
    List<E> vFrom = (List<E>) pFromValue;
    clear();
    for(E vEntry : vFrom) {
      // Value entries are copied with this list as their owner; plain entries are shared as they
      // are.
      add(vEntry instanceof IValue ? (E) ((IValue<?>) vEntry).copy(this, pObjective) : vEntry);
    }
    return (RET) this;
  }

  @Override
  protected void readFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
    // Mirrors writeToStream: the count first, then one whole value per entry.
    int vCount = pReader.getAsIntDynLength();
    fList = new ArrayList<>(vCount);
    for(int i = 0; i < vCount; i++) {
      IValue<?> vValue = pReader.getAsValue();
      fList.add((E) StructProvider.fromValue(vValue));
    }
  }

  @Override
  protected void writeToStream(IStructWriter pWriter) {
    // An estimate of 16383 reserves a 2-byte prefix, so bodies of up to 16383 bytes need no move
    // in endValue.
    pWriter.startValue(fStruct, 16383);
    pWriter.addAsIntDynLength(fList.size());
    for(E vEntry : fList) {
      // A null entry is written as ValueNull through addAsValueOrNull; a plain entry is converted
      // with this list as owner.
      pWriter.addAsValueOrNull(vEntry instanceof IValue || vEntry == null ? (IValue<?>) vEntry : StructProvider.toValue(vEntry, this));
    }
    pWriter.endValue(fStruct);
  }
}

package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.orient.recordstruct.IStructList;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.struct.StructAbstract;

import java.util.Collection;

/**
 * Struct of {@link ValueList}: count then the entries, each a whole value.
 */
public class StructList extends StructAbstract<ValueList<?>> implements IStructList<ValueList<?>> {

  /**
   * What is checked when a value entry is added to a list.
   */
  public static enum MoveEntriesCheck {
    /** The entry must not belong to another owner: values are not moved from one owner to a list. */
    check,
    /** No check: the entry just becomes owned by the list (entries moving between lists). */
    noCheck
  }

  /**
   * By default a value owned elsewhere is refused when added.
   */
  protected MoveEntriesCheck fMoveEntriesCheck = MoveEntriesCheck.check;

  public StructList(int pCoreStructId, String pName) {
    // The -6 means a dynamic length prefix, sized by the estimate passed to startValue.
    super(pCoreStructId, -6, pName);
  }

  public MoveEntriesCheck getMoveEntriesCheck() {
    return fMoveEntriesCheck;
  }

  public StructList setMoveEntriesCheck(MoveEntriesCheck pMoveEntriesCheck) {
    fMoveEntriesCheck = pMoveEntriesCheck;
    return this;
  }

  @Override
  public ValueList<?> readValue(StructReader pReader, int pLen, IValueOwnerAware pOwner) {
    return new ValueList<Object>(this, pReader, pReader.getPosition(), pLen, pOwner);
  }

  @Override
  public ValueList<?> newValue(int pDefaultCapacity, IValueOwnerAware pOwner) {
    return new ValueList<Object>(this, pDefaultCapacity, pOwner);
  }

  /**
   * null gives an empty list, a list value is copied, a collection gives a list of its entries.
   */
  @Override
  public ValueList<?> toValue(Object pPojo, IValueOwnerAware pOwner) {
    // Null gives an empty list with room for 10 entries.
    if(pPojo == null) return new ValueList<Object>(this, 10, pOwner);
    // The copy gets the new owner, and the source list keeps its entries.
    if(pPojo instanceof ValueList) return (ValueList<?>) (IValue) ((ValueList<?>) pPojo).copy(pOwner, IValue.CopyObjective.forDuplicate);
    if(pPojo instanceof Collection) {
      ValueList<Object> vList = new ValueList<Object>(this, ((Collection<?>) pPojo).size(), pOwner);
      // addAll goes through onAddEntry, so under the check mode a value owned by another owner is
      // refused.
      vList.addAll((Collection<?>) pPojo);
      return vList;
    }
    throw new ConversionException(this, pPojo);
  }
}

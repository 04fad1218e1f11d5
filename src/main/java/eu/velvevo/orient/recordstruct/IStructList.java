package eu.velvevo.orient.recordstruct;

/**
 * Struct of list values.
 */
public interface IStructList<T extends IValue> extends IStruct<T> {

  /**
   * pDefaultCapacity is the expected size of the new list.
   */
  T newValue(int pDefaultCapacity, IValueOwnerAware pOwner);
}

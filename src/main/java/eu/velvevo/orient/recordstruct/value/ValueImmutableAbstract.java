package eu.velvevo.orient.recordstruct.value;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;

/**
 * Value that never changes once built: it has no owner, so one instance can be shared by several
 * owners, and a copy is the value itself.
 */
public abstract class ValueImmutableAbstract<T> extends ValueAbstract<T> {

  protected ValueImmutableAbstract() {
  }

  /**
   * The owner is ignored so one shared instance is never bound to a single owner; getDb and
   * getMainRecord return null for it.
   */
  @Override
  public void setOwner(IValueOwnerAware pOwner) {
  }

  @Override
  public T getPojo() {
    return (T) this;
  }

  @Override
  public boolean isDirty() {
    return false;
  }

  @Override
  public <RET extends IValue<T>> RET copy(IValueOwnerAware pNewOwner, CopyObjective pObjective) {
    // No state can change, so the instance itself serves as the copy.
    return (RET) this;
  }

  @Override
  public <RET extends IValue<T>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    throw new UnsupportedOperationException("Immutable value " + getStruct());
  }

  @Override
  public boolean isConcurrentReadAccessAware() {
    // Nothing is written after construction, so concurrent reads need no lock.
    return true;
  }
}

package eu.velvevo.orient.recordstruct.value;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;

/**
 * Value that can change: a change marks it dirty, and its owners up to the record.
 */
public abstract class ValueUpdatableAbstract<T> extends ValueAbstract<T> {

  /** Changed since read or since last persisted. */
  protected boolean fDirty;

  protected ValueUpdatableAbstract() {
  }

  /**
   * A new value, dirty.
   */
  protected ValueUpdatableAbstract(IValueOwnerAware pOwner) {
    this(pOwner, true);
  }

  protected ValueUpdatableAbstract(IValueOwnerAware pOwner, boolean pIsDirty) {
    super(pOwner);
    fDirty = pIsDirty;
  }

  @Override
  public boolean isDirty() {
    return fDirty;
  }

  /**
   * Marks the value and its owners dirty.
   */
  public void setDirty() {
    // The flag is set before the owner is told, and each owner's onChildDirty calls its own
    // setDirty, so the mark climbs until an owner is null.
    fDirty = true;
    if(fOwner != null) fOwner.onChildDirty();
  }

  @Override
  public void onChildDirty() {
    setDirty();
  }

  @Override
  public T getPojo() {
    return (T) this;
  }

  /**
   * The value is persisted: it is no longer dirty.
   */
  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // Only this value's flag is cleared; a value holding children must forward onPersist to them.
    fDirty = false;
  }
}

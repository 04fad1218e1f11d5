/*
 * Gives every value a nullable owner and answers database and main-record queries through it, so a
 * value without an owner yields null for both. Copying asks the value's struct for a new value
 * under the new owner, then fills it with copyFrom. Visits, events, persistence, child-dirty
 * notices, extensions and the modification flag get neutral defaults that subclasses override.
 */
package eu.velvevo.orient.recordstruct.value;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;

/**
 * Common base of the values: owner, database and record access, default visit and events.
 */
public abstract class ValueAbstract<T> implements IValue<T> {

  protected IValueOwnerAware fOwner;

  protected ValueAbstract() {
  }

  protected ValueAbstract(IValueOwnerAware pOwner) {
    fOwner = pOwner;
  }

  @Override
  public IValueOwnerAware getOwner() {
    return fOwner;
  }

  @Override
  public void setOwner(IValueOwnerAware pOwner) {
    fOwner = pOwner;
  }

  @Override
  public IDatabase getDb() {
    return fOwner != null ? fOwner.getDb() : null;
  }

  @Override
  public <RET extends IRecordStruct<?>> RET getMainRecord() {
    // The cast to RET is unchecked: a caller expecting the wrong record type gets a
    // ClassCastException where it uses the result, not here.
    return fOwner != null ? (RET) fOwner.getMainRecord() : null;
  }

  @Override
  public void onChildDirty() {
  }

  @Override
  public <RET extends IValue<T>> RET copy(IValueOwnerAware pNewOwner, CopyObjective pObjective) {
    // The struct builds a new value from a null pojo, owned by pNewOwner; copyFrom then carries
    // over this value's content, so each subclass's copyFrom decides how deep the copy goes.
    IValue<T> vCopy = ((IStruct<IValue<T>>) getStruct()).toValue(null, pNewOwner);
    vCopy.copyFrom(this, pObjective);
    return (RET) vCopy;
  }

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    return pVisitor.visitValue(this).returnResult();
  }

  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    // Only a direct instanceof test on this value; no other object is looked up, so an interface
    // the value does not implement gives null.
    return pInterface.isInstance(this) ? (I) this : null;
  }

  @Override
  public <E extends IValue> E getExtension(IStruct<E> pStruct) {
    return null;
  }

  @Override
  public boolean isConcurrentReadAccessAware() {
    return false;
  }

  @Override
  public Object getModificationFlag() {
    return null;
  }

  @Override
  public String toString() {
    Object vPojo = getPojo();
    // When getPojo returns the value itself, as updatable values do, the struct is followed by
    // ':@' and the identity hash in hex, so toString does not call itself again.
    return getStruct() + ":" + (vPojo == this ? "@" + Integer.toHexString(System.identityHashCode(this)) : String.valueOf(vPojo));
  }
}

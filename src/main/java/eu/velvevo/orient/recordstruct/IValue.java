package eu.velvevo.orient.recordstruct;

import eu.velvevo.orient.recordstruct.impl.IStructWriter;

/**
 * A value of a record: a node of the tree of values encoded in the record body. Each value is
 * written with the id of its {@link IStruct}, which reads it back.
 * 
 * @param <T> the Java form of the value ({@link #getPojo()}).
 */
public interface IValue<T> extends IValueOwnerAware {

  /**
   * Why a value is copied.
   */
  public static enum CopyObjective {
    /** A new independent value, e.g. in another record. */
    forDuplicate,
    /** The value moves: the copy takes the place of the original. */
    forMove
  }

  /**
   * Step of the persistence of the record holding the value, given to {@link IValue#onPersist}.
   */
  public static enum PersistEvent {
    /** The record is created. */
    onCreate,
    /** The record is updated. */
    onUpdate,
    /** The record is deleted. */
    onDelete
  }

  /**
   * The struct whose id is written before the value and which reads it back.
   */
  IStruct<?> getStruct();

  T getPojo();

  IValueOwnerAware getOwner();

  /**
   * Attaches the value to its owner (ignored by immutable values, which can be shared).
   */
  void setOwner(IValueOwnerAware pOwner);

  /**
   * A value becoming dirty tells its owner, up to the record (see onChildDirty).
   */
  boolean isDirty();

  /**
   * @return a new value of the same struct owned by pNewOwner, filled by {@link #copyFrom}.
   */
  <RET extends IValue<T>> RET copy(IValueOwnerAware pNewOwner, CopyObjective pObjective);

  /**
   * Fills this value from another value of the same struct.
   */
  <RET extends IValue<T>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective);

  /**
   * Must write the layout that readValue of its struct reads back.
   */
  void writeValue(IStructWriter pWriter);

  /**
   * Called when the record holding the value is saved or deleted, or when the value is removed from
   * it (pRemovedValue), so that the value can update what depends on it (blob references, reverse
   * links, indexes).
   */
  void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue);

  /**
   * An event dispatched through the tree of values.
   */
  void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams);

  /**
   * stopVisiting ends the whole visit; see IValueVisitor.Result.
   */
  IValueVisitor.Result accept(IValueVisitor pVisitor);

  <I> I getAdapted(Class<I> pInterface);

  /**
   * @return the extension of that struct held by this value, or null (a value holds no extension
   *         unless its class provides them).
   */
  <E extends IValue> E getExtension(IStruct<E> pStruct);

  /**
   * @return true if the value can be read by several threads at once.
   */
  boolean isConcurrentReadAccessAware();

  /**
   * @return an object whose state changes with the value, or null if the value does not provide
   *         one.
   */
  Object getModificationFlag();
}

/*
 * List value that is decoded on first use. Every List method goes through the AbstractList view
 * fView. The view's get, size, set, add, remove and removeRange decode first, run the add and
 * remove hooks, and mark the value dirty. Value entries removed since the last persist are
 * gathered in fRemovedValues; onPersist tells those still absent that they were removed, then
 * passes the persist to the current entries. Persist, event and visitor calls reach the entries
 * only once the list is decoded, though accept decodes it first.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueList;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableLazyAbstract;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * List value decoded on first use into an {@link ArrayList}. Entries which are values are owned by
 * the list; the values removed are told at the next persist.
 */
public abstract class ValueListAbstract<E> extends ValueUpdatableLazyAbstract<List<E>> implements IValueList<E> {

  /**
   * Not set by the reader constructor; it is filled when the value is first unmarshalled.
   */
  protected ArrayList<E> fList;

  /** Values removed since the last persist. */
  protected ArrayList<IValue<?>> fRemovedValues;

  /** The List methods are those of this view, built on get/set/add/remove/size. */
  protected final AbstractList<E> fView = new AbstractList<E>() {
    @Override
    public E get(int pIndex) {
      unmarshall();
      return fList.get(pIndex);
    }

    @Override
    public int size() {
      unmarshall();
      return fList.size();
    }

    @Override
    public E set(int pIndex, E pElement) {
      unmarshall();
      // The new entry takes ownership before the old one is recorded as removed; modCount is
      // unchanged, since replacing an entry is not a structural change.
      E vNew = onAddEntry(pElement);
      E vOld = fList.set(pIndex, vNew);
      onRemoveEntry(vOld);
      setDirty();
      return vOld;
    }

    @Override
    public void add(int pIndex, E pElement) {
      unmarshall();
      fList.add(pIndex, onAddEntry(pElement));
      // modCount makes the view's iterators fail fast when the list changes under them.
      modCount++;
      setDirty();
    }

    @Override
    public E remove(int pIndex) {
      unmarshall();
      E vOld = fList.remove(pIndex);
      modCount++;
      onRemoveEntry(vOld);
      setDirty();
      return vOld;
    }

    @Override
    protected void removeRange(int pFromIndex, int pToIndex) {
      unmarshall();
      for(int i = pFromIndex; i < pToIndex; i++) {
        onRemoveEntry(fList.get(i));
      }
      fList.subList(pFromIndex, pToIndex).clear();
      modCount++;
      setDirty();
    }
  };

  protected ValueListAbstract(IValueOwnerAware pOwner) {
    super(pOwner);
    fList = new ArrayList<>();
  }

  protected ValueListAbstract(int pCapacity, IValueOwnerAware pOwner) {
    super(pOwner);
    fList = new ArrayList<>(pCapacity);
  }

  protected ValueListAbstract(StructReader pReader, int pPosition, int pLen, IValueOwnerAware pOwner) {
    super(pReader, pPosition, pLen, pOwner);
  }

  /**
   * Entry as stored in the list; a value entry becomes owned by the list.
   */
  protected E onAddEntry(E pEntry) {
    // Subclasses run their checks first, then call this to take ownership.
    if(pEntry instanceof IValue) ((IValue<?>) pEntry).setOwner(this);
    return pEntry;
  }

  protected void onRemoveEntry(E pEntry) {
    if(pEntry instanceof IValue) {
      // Created only when needed, with capacity 2.
      if(fRemovedValues == null) fRemovedValues = new ArrayList<>(2);
      fRemovedValues.add((IValue<?>) pEntry);
    }
  }

  @Override
  public List<E> getPojo() {
    return this;
  }

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // When the list itself is removed, it is decoded so that every entry is told.
    if(pRemovedValue) unmarshall();
    if(fRemovedValues != null) {
      // The field is cleared before the loop, so each removal is reported only once.
      ArrayList<IValue<?>> vRemoved = fRemovedValues;
      fRemovedValues = null;
      for(IValue<?> vValue : vRemoved) {
        // A value removed then put back is still in the list.
        if(!containsIdentity(vValue)) vValue.onPersist(pStep, pRecord, true);
      }
    }
    // An undecoded list has no entry objects to notify.
    if(isUnmarshalled()) {
      for(E vEntry : fList) {
        if(vEntry instanceof IValue) ((IValue<?>) vEntry).onPersist(pStep, pRecord, pRemovedValue);
      }
    }
    super.onPersist(pStep, pRecord, pRemovedValue);
  }

  /**
   * Identity, not equals: a distinct but equal value still counts as removed.
   */
  protected boolean containsIdentity(Object pEntry) {
    for(E vEntry : fList) {
      if(vEntry == pEntry) return true;
    }
    return false;
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    // The list is notified first, then its entries if it is decoded.
    super.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    if(isUnmarshalled()) {
      for(E vEntry : fList) {
        if(vEntry instanceof IValue) ((IValue<?>) vEntry).onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
      }
    }
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    // Unlike onEvent, a visit always decodes the list.
    unmarshall();
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    if(vResult == IValueVisitor.Result.gotoNext) {
      // Walks a snapshot array, so the visitor may change the list; stopVisiting from any entry
      // ends the whole visit.
      for(Object vEntry : fList.toArray()) {
        if(vEntry instanceof IValue && ((IValue<?>) vEntry).accept(pVisitor) == IValueVisitor.Result.stopVisiting) return IValueVisitor.Result.stopVisiting;
      }
    }
    return vResult.returnResult();
  }

  // List

  @Override
  public int size() {
    // Each List method delegates to fView, so decoding, ownership and dirty marking are kept in
    // one place.
    return fView.size();
  }

  @Override
  public boolean isEmpty() {
    return fView.isEmpty();
  }

  @Override
  public boolean contains(Object pO) {
    return fView.contains(pO);
  }

  @Override
  public Iterator<E> iterator() {
    return fView.iterator();
  }

  @Override
  public Object[] toArray() {
    return fView.toArray();
  }

  @Override
  public <T> T[] toArray(T[] pA) {
    return fView.toArray(pA);
  }

  @Override
  public boolean add(E pE) {
    return fView.add(pE);
  }

  @Override
  public boolean remove(Object pO) {
    return fView.remove(pO);
  }

  @Override
  public boolean containsAll(Collection<?> pC) {
    return fView.containsAll(pC);
  }

  @Override
  public boolean addAll(Collection<? extends E> pC) {
    return fView.addAll(pC);
  }

  @Override
  public boolean addAll(int pIndex, Collection<? extends E> pC) {
    return fView.addAll(pIndex, pC);
  }

  @Override
  public boolean removeAll(Collection<?> pC) {
    return fView.removeAll(pC);
  }

  @Override
  public boolean retainAll(Collection<?> pC) {
    return fView.retainAll(pC);
  }

  @Override
  public void clear() {
    fView.clear();
  }

  @Override
  public E get(int pIndex) {
    return fView.get(pIndex);
  }

  @Override
  public E set(int pIndex, E pElement) {
    return fView.set(pIndex, pElement);
  }

  @Override
  public void add(int pIndex, E pElement) {
    fView.add(pIndex, pElement);
  }

  @Override
  public E remove(int pIndex) {
    return fView.remove(pIndex);
  }

  @Override
  public int indexOf(Object pO) {
    return fView.indexOf(pO);
  }

  @Override
  public int lastIndexOf(Object pO) {
    return fView.lastIndexOf(pO);
  }

  @Override
  public ListIterator<E> listIterator() {
    return fView.listIterator();
  }

  @Override
  public ListIterator<E> listIterator(int pIndex) {
    return fView.listIterator(pIndex);
  }

  @Override
  public List<E> subList(int pFromIndex, int pToIndex) {
    return fView.subList(pFromIndex, pToIndex);
  }

  @Override
  public boolean equals(Object pO) {
    // Equal to any List holding equal entries in the same order, whatever its struct; hashCode
    // follows the same List rule.
    return pO == this || (pO instanceof List && fView.equals(pO));
  }

  @Override
  public int hashCode() {
    return fView.hashCode();
  }

  @Override
  public String toString() {
    return getStruct() + ":" + fView.toString();
  }
}

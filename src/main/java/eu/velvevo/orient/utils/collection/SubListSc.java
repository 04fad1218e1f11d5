/*
 * Shows the entries of fList from fOffset on, through indexes shifted by the offset. The view
 * keeps its own size counter, which only its own add, remove and removeRange update, so its size
 * stays right only while the backing list is changed through this view.
 */
package eu.velvevo.orient.utils.collection;

import java.util.AbstractList;
import java.util.List;

/**
 * View of a range of a list; changes go through the list, a range removal through
 * {@link IListRemoveRange} when the list provides it.
 */
public class SubListSc<E> extends AbstractList<E> {

  protected final List<E> fList;
  protected final int fOffset;
  protected int fSize;

  protected SubListSc(List<E> pList, int pFromIndex, int pToIndex) {
    // For a list of size 5, (2, 5) gives a view of 3 entries and (0, 0) an empty one, while (3, 2)
    // or (0, 6) throws.
    if(pFromIndex < 0 || pToIndex > pList.size() || pFromIndex > pToIndex) throw new IndexOutOfBoundsException(pFromIndex + ", " + pToIndex + " of " + pList.size());
    fList = pList;
    fOffset = pFromIndex;
    fSize = pToIndex - pFromIndex;
  }

  public static <E> List<E> subList(List<E> pList, int pFromIndex, int pToIndex) {
    return new SubListSc<>(pList, pFromIndex, pToIndex);
  }

  /**
   * Callers pass fSize - 1 to read, replace or remove, and fSize to add, so an entry can be
   * inserted just after the last one.
   */
  protected void checkIndex(int pIndex, int pMax) {
    if(pIndex < 0 || pIndex > pMax) throw new IndexOutOfBoundsException(pIndex + " of " + fSize);
  }

  @Override
  public E get(int pIndex) {
    checkIndex(pIndex, fSize - 1);
    return fList.get(fOffset + pIndex);
  }

  @Override
  public int size() {
    return fSize;
  }

  @Override
  public E set(int pIndex, E pElement) {
    checkIndex(pIndex, fSize - 1);
    return fList.set(fOffset + pIndex, pElement);
  }

  @Override
  public void add(int pIndex, E pElement) {
    checkIndex(pIndex, fSize);
    fList.add(fOffset + pIndex, pElement);
    fSize++;
    modCount++;
  }

  @Override
  public E remove(int pIndex) {
    checkIndex(pIndex, fSize - 1);
    E vResult = fList.remove(fOffset + pIndex);
    fSize--;
    modCount++;
    return vResult;
  }

  @Override
  protected void removeRange(int pFromIndex, int pToIndex) {
    if(fList instanceof IListRemoveRange) {
      ((IListRemoveRange) fList).removeRange(fOffset + pFromIndex, fOffset + pToIndex);
      fSize -= pToIndex - pFromIndex;
      modCount++;
    } else {
      // Removing from the end keeps the indexes of the entries still to remove unchanged: for 1 to
      // 3 it removes index 2, then 1.
      for(int i = pToIndex - 1; i >= pFromIndex; i--) {
        remove(i);
      }
    }
  }

  @Override
  public List<E> subList(int pFromIndex, int pToIndex) {
    // A nested view wraps this view, so its changes pass through this one and update its size too.
    return new SubListSc<>(this, pFromIndex, pToIndex);
  }
}

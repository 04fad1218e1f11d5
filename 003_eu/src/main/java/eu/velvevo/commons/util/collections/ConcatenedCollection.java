/*
 * Presents a collection of collections as one collection holding the elements of each
 * sub-collection, in the order the outer collection iterates them. The iterator moves through the
 * outer iterator lazily, skipping empty sub-collections, and keeps the next element in the
 * inherited fNext field until it is consumed. size and isEmpty are recomputed from the
 * sub-collections on every call, so later changes to them show through the view.
 */
package eu.velvevo.commons.util.collections;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/**
 * Collection concatenation.
 * 
 * @param <E> Type of the elements.
 */
public class ConcatenedCollection<E> extends AbstractCollection<E> {

  static public class ConcatenedIterator<E> extends IteratorBufferedNextBase<E> {
    protected Iterator<Collection<E>>     fMainIt;
    protected Iterator<E>                 fSubIt;

    public ConcatenedIterator(Iterator<Collection<E>> pMainIt) {
      fMainIt = pMainIt;
    }

    @Override
    public boolean hasNext() {
      if (fNext != null) {
        return true;
      }
      // fMainIt is set to null once exhausted, so later calls return false without touching the
      // outer iterator again.
      if (fMainIt == null) {
        return false; // End already reached
      }
      // Test the sub iterator
      if (fSubIt != null && fSubIt.hasNext()) {
        fNext = fSubIt.next();
        return true;
      }
      // Try to find another non empty sub collection
      while (fMainIt.hasNext()) {
        fSubIt = fMainIt.next().iterator();
        if (fSubIt.hasNext()) {
          fNext = fSubIt.next();
          return true;
        }
      }
      // No element found
      fMainIt = null;
      fSubIt = null;
      return false;
    }
  }

  /**
   * Held by reference, not copied.
   */
  protected final Collection<Collection<E>> fSubColls;

  public ConcatenedCollection(Collection<Collection<E>> pSubColls) {
    fSubColls = pSubColls;
  }

  @Override
  public Iterator<E> iterator() {
    return new ConcatenedIterator<E>(fSubColls.iterator());
  }

  @Override
  public int size() {
    int vSize = 0;
    for (Collection<E> vSub : fSubColls) {
      vSize += vSub.size();
    }
    return vSize;
  }

  @Override
  public boolean isEmpty() {
    if (fSubColls.isEmpty()) {
      return true;
    }
    for (Collection<E> vSub : fSubColls) {
      // One non-empty sub-collection is enough; an outer collection holding only empty ones counts
      // as empty.
      if (!vSub.isEmpty()) {
        return false;
      }
    }
    return true;
  }

}

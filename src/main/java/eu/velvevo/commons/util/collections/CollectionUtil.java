package eu.velvevo.commons.util.collections;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Helpers on collections and iterators.
 */
public class CollectionUtil {

  /**
   * A shared empty iterator; callers may test it with ==.
   */
  @SuppressWarnings("rawtypes")
  public static final Iterator EMPTY_ITERATOR = Collections.emptyIterator();

  /**
   * The unchecked cast holds because the iterator never returns an element.
   */
  @SuppressWarnings("unchecked")
  public static <E> Iterator<E> emptyIterator() {
    return EMPTY_ITERATOR;
  }

  /**
   * Appends the elements to pOut, separated by pSeparator. A null element is written as pNullValue.
   *
   * @return pOut
   */
  public static Appendable join(Iterable<?> pElements, Appendable pOut, String pSeparator, String pNullValue) {
    try {
      boolean vFirst = true;
      for (Object vElt : pElements) {
        // A separator goes before every element except the first, so an empty pElements appends
        // nothing to pOut.
        if (!vFirst) pOut.append(pSeparator);
        vFirst = false;
        pOut.append(vElt != null ? vElt.toString() : pNullValue);
      }
      return pOut;
    } catch (IOException e) {
      // IOException from pOut is rethrown unchecked; a StringBuilder never throws it.
      throw new RuntimeException(e);
    }
  }

  /**
   * Merges two iterators sorted by pComparator into one sorted iterator. On equal elements, the one
   * of pIt1 comes first; none is dropped.
   */
  public static <E> Iterator<E> newUnionSortedIterator(Iterator<? extends E> pIt1, Iterator<? extends E> pIt2, Comparator<? super E> pComparator) {
    return new Iterator<E>() {
      E fNext1;
      boolean fHas1;
      E fNext2;
      boolean fHas2;

      {
        // Both heads are read as soon as the iterator is built, so each source is always consumed
        // one element ahead of next().
        advance1();
        advance2();
      }

      void advance1() {
        fHas1 = pIt1.hasNext();
        // The fHas flags, not null heads, mark the end, so null elements pass through as long as
        // the comparator accepts them.
        fNext1 = fHas1 ? pIt1.next() : null;
      }

      void advance2() {
        fHas2 = pIt2.hasNext();
        fNext2 = fHas2 ? pIt2.next() : null;
      }

      @Override
      public boolean hasNext() {
        return fHas1 || fHas2;
      }

      @Override
      public E next() {
        E vResult;
        // On a tie, "<= 0" takes pIt1 first. For example, [1, 3] and [1, 2] give 1 from pIt1, then
        // 1, 2, 3.
        if (fHas1 && (!fHas2 || pComparator.compare(fNext1, fNext2) <= 0)) {
          vResult = fNext1;
          advance1();
        } else if (fHas2) {
          vResult = fNext2;
          advance2();
        } else {
          throw new NoSuchElementException();
        }
        return vResult;
      }
    };
  }

}

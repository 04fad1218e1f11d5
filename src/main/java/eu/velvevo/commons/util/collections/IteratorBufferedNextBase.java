package eu.velvevo.commons.util.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Base of iterators that find their next element in hasNext(): hasNext() puts it in
 * {@link #fNext} (null meaning none buffered), next() hands it over. Null elements cannot be
 * returned.
 */
public abstract class IteratorBufferedNextBase<E> implements Iterator<E> {

  protected E fNext;

  @Override
  public abstract boolean hasNext();

  @Override
  public E next() {
    // hasNext must fill fNext whenever it returns true.
    if (!hasNext()) throw new NoSuchElementException();
    E vNext = fNext;
    // Clearing fNext makes the next hasNext look for a new element instead of returning this one
    // again.
    fNext = null;
    return vNext;
  }

}

package eu.velvevo.commons.util.collections;

import eu.velvevo.commons.util.lang.MutableInt;

/**
 * Compiles the term of a formula (see {@link PredicateFormula}) into a predicate.
 */
@FunctionalInterface
public interface IPredicateFactory<E> {

  /**
   * Reads the term of pExp starting at pOffset (before pEnd) and moves pOffset after it.
   *
   * @return the predicate of the term, null if the term is unknown.
   */
  IPredicate<E> compilePredicate(CharSequence pExp, MutableInt pOffset, int pEnd);
}

package eu.velvevo.commons.util.collections;

/**
 * A condition on objects of type E.
 */
@FunctionalInterface
public interface IPredicate<E> {

  /**
   * Predicate matching everything (cast it to the type needed).
   */
  IPredicate<?> PREDICATE_TRUE = new IPredicate<Object>() {
    // There is one shared instance; casting it to any type works because match never looks at its
    // argument.
    @Override
    public boolean match(Object pEntry) {
      return true;
    }

    @Override
    public String toString() {
      return "TRUE";
    }
  };

  boolean match(E pEntry);

}

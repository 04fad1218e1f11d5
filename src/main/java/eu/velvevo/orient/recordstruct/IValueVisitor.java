package eu.velvevo.orient.recordstruct;

/**
 * Visitor over the tree of values of a record (see {@link IValue#accept(IValueVisitor)}).
 */
public interface IValueVisitor {

  public static enum Result {
    /** Visit the children of this value, then the next values. */
    gotoNext,
    /** Do not visit the children of this value, but go on with the next values. */
    skipChildren,
    /** Stop the whole visit. */
    stopVisiting;

    /**
     * Result to give back to the parent once a value and its children are done: skipping children
     * concerns only the value itself, so the parent goes on.
     */
    public Result returnResult() {
      // A child returning skipChildren lets its siblings still be visited; stopVisiting is passed
      // up unchanged.
      return this == skipChildren ? gotoNext : this;
    }
  }

  /**
   * The returned Result decides whether children and later values are visited.
   */
  Result visitValue(IValue<?> pValue);
}

package eu.velvevo.diff.bcd.api;

import eu.velvevo.diff.bcd.engine.DiffEngine;

/**
 * Context of one comparison of two trees (see {@link DiffEngine#popContext()}).
 */
public interface IDiffContext {

  DiffEngine getEngine();

  /** Members used by the analyzers during the comparison. */
  interface IDiffContextInternal extends IDiffContext {

    /**
     * Lets analyzers abort a pairing that is already worse than the best one found.
     */
    IDiffSimilComparator getSimilComparator();
  }
}

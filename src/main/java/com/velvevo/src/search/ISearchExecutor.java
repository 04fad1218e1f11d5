package com.velvevo.src.search;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Runs the searches on a tree of nodes (the executors of a tree are listed by SrcFeatureSearch): it
 * turns the expressions it knows into executable expressions.
 */
public interface ISearchExecutor {

  /**
   * The key under which a tree gives its executors through getAspect.
   */
  ISrcAspectDef<ISearchExecutor> TYPE = new SrcAspectDef<>("searchExecutor", false);

  /** What the making of the executable expressions of a request shares. */
  interface IMakeExecutableExpContext {
  }

  /** True if pMergableExp can run in one executable expression with pOtherExecutor. */
  default boolean isCoalescable(ISearchExecutor pOtherExecutor, ISearchExp pMergableExp, IMakeExecutableExpContext pMakeContext) {
    // By default nothing is merged, so every expression runs on its own.
    return false;
  }

  /** True if this executor runs and/or/not itself. */
  default boolean isOptimizedForLogicalExp() {
    return false;
  }

  /** The executable expression of pExp, null if this executor does not run it. */
  default ISearchExecutableExp makeExecutableExp(ISearchExp pExp, IMakeExecutableExpContext pMakeContext) {
    // By default this executor runs no expression at all.
    return null;
  }
}

package com.velvevo.src.feature.drv;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Aspect of the nodes of a derived tree: a tree whose contents come from another one unless they
 * are overridden in it.
 */
public interface IDrvAspect {

  /**
   * Nodes of a tree that is not derived lack this aspect, so both calls of SrcFeatureDrv throw on
   * them.
   */
  ISrcAspectDef<IDrvAspect> TYPE = new SrcAspectDef<>("drv", false);

  /**
   * Marks the override of the node as done (up to date with the content it overrides).
   */
  void markOverrideDone() throws Exception;

  /**
   * Removes the override of the node: its content comes again from the tree it derives from.
   */
  void deleteOverridenContent() throws Exception;
}

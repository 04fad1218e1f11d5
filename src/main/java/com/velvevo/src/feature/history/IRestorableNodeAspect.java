package com.velvevo.src.feature.history;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Aspect of the nodes of the history (a former state of a node).
 */
public interface IRestorableNodeAspect {

  /**
   * restoreNode returns the live node, not this former state.
   */
  ISrcAspectDef<IRestorableNodeAspect> TYPE = new SrcAspectDef<>("restorableNode", false);

  /**
   * Makes this former state the current content of the live node again.
   *
   * @return the live node.
   */
  ISrcNode restoreNode(Object... pOptions) throws Exception;

  /**
   * Removes this former state from the history.
   */
  void deletePermanentlyNode(Object... pOptions) throws Exception;
}

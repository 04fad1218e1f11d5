package com.velvevo.src.feature.lifecycle;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Aspect of the nodes that have a life cycle state.
 */
public interface ILifeCycleAspect {

  /**
   * A content without this aspect has no life cycle, and its state reads as null.
   */
  ISrcAspectDef<ILifeCycleAspect> TYPE = new SrcAspectDef<>("lifeCycle", false);

  /**
   * The code of the current state, null when the node has none.
   */
  String getLcState();

  /**
   * Sets the current state.
   *
   * @param pDt date of the change.
   * @param pBy account of the user who made the change.
   */
  void updateLc(String pState, long pDt, String pBy) throws Exception;
}

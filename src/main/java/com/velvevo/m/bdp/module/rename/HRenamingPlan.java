/*
 * Keeps the source and target nodes of the content being renamed, for subclasses; each
 * setCurrentContext call replaces both.
 */
package com.velvevo.m.bdp.module.rename;

import com.velvevo.src.ISrcNode;

public abstract class HRenamingPlan implements IHRenamingPlan {

  protected ISrcNode fFromSrc;
  protected ISrcNode fTargetSrc;

  @Override
  public void setCurrentContext(ISrcNode pFromSrc, ISrcNode pTargetSrc) {
    fFromSrc = pFromSrc;
    fTargetSrc = pTargetSrc;
  }
}

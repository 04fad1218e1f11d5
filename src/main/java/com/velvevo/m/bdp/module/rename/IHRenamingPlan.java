package com.velvevo.m.bdp.module.rename;

import com.velvevo.src.ISrcNode;

/** Plan of a renaming: the new reference of each old one. */
public interface IHRenamingPlan {

  /** The new reference of pOldRefUri, pOldRefUri itself (same instance) if not renamed. */
  String getNewRefUri(String pOldRefUri);

  /**
   * Because getNewRefUri returns the same instance when nothing is renamed, callers can test for
   * no change with ==.
   */
  boolean isInPlan(String pRefUri);

  /** The node whose content is renamed and the node it is written to. */
  void setCurrentContext(ISrcNode pFromSrc, ISrcNode pTargetSrc);
}

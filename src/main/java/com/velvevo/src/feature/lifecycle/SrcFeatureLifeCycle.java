package com.velvevo.src.feature.lifecycle;

import com.velvevo.src.ISrcContent;

/**
 * The life cycle states of the contents (see {@link ILifeCycleAspect}).
 */
public class SrcFeatureLifeCycle {

  /**
   * The code of the current state of pContent, null when it has none.
   */
  public static String getLcState(ISrcContent pContent) {
    // No aspect means no state: null, not an error.
    ILifeCycleAspect vAspect = pContent.getAspect(ILifeCycleAspect.TYPE);
    return vAspect != null ? vAspect.getLcState() : null;
  }
}

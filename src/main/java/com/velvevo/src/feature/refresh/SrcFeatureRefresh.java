package com.velvevo.src.feature.refresh;

import com.velvevo.src.ISrcNode;

/**
 * Refreshes what the trees keep in memory about their storage.
 */
public class SrcFeatureRefresh {

  /**
   * Makes pNode and the nodes below it be read again from their storage; nothing for the nodes that
   * read their storage each time (without {@link IRefreshAspect}).
   */
  public static void refresh(ISrcNode pNode) throws Exception {
    IRefreshAspect vAspect = pNode.getAspect(IRefreshAspect.TYPE);
    // Without the aspect nothing is kept in memory, so there is nothing to forget. This is not an
    // error.
    if (vAspect != null) vAspect.refresh();
  }
}

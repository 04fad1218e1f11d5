package com.velvevo.src.feature.rights;

import com.velvevo.src.ISrcNode;

/**
 * The rights on the nodes: what a node lets do, whoever the user (the permissions of the users are
 * checked elsewhere). A node without {@link IRightsAspect} allows everything.
 */
public class SrcFeatureRights {

  /** Reading the content. */
  public static final int RIGHT_READ = 1;

  /** Browsing: listing and finding the nodes below. */
  public static final int RIGHT_BROWSE = 2;

  /** Writing: creating, updating, removing. */
  public static final int RIGHT_WRITE = 4;

  /** All the rights. */
  public static final int RIGHTS_ALL = RIGHT_READ | RIGHT_BROWSE | RIGHT_WRITE;

  /**
   * true when pNode allows all the rights pRights (a combination of the RIGHT_ constants).
   */
  public static boolean isAllowed(ISrcNode pNode, int pRights) {
    IRightsAspect vAspect = pNode.getAspect(IRightsAspect.TYPE);
    // Every requested bit must be allowed. Allowed 3 (read, browse) and requested 5 (read, write)
    // gives 1, which is not 5, so the result is false. Requesting 0 is always allowed.
    return vAspect == null || (vAspect.getAllowedRights() & pRights) == pRights;
  }
}

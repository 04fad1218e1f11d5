package com.velvevo.src.feature.drv;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.util.lang.ScException;

/**
 * The overrides of the derived trees (see {@link IDrvAspect}).
 */
public class SrcFeatureDrv {

  /**
   * @throws ScException when pNode is not a node of a derived tree.
   */
  public static void markOverrideDone(ISrcNode pNode) throws Exception {
    xGetAspect(pNode).markOverrideDone();
  }

  /**
   * @throws ScException when pNode is not a node of a derived tree.
   */
  public static void deleteOverridenContent(ISrcNode pNode) throws Exception {
    xGetAspect(pNode).deleteOverridenContent();
  }

  /**
   * Shared by both operations. It throws instead of returning null, so the callers chain the call
   * directly on the result.
   */
  protected static IDrvAspect xGetAspect(ISrcNode pNode) {
    IDrvAspect vAspect = pNode.getAspect(IDrvAspect.TYPE);
    if (vAspect == null) throw new ScException("Source '" + pNode.getSrcUri() + "' is not in a derived tree.");
    return vAspect;
  }
}

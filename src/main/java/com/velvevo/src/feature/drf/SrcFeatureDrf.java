package com.velvevo.src.feature.drf;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.util.lang.ScException;

/**
 * The drafts (see {@link IDrfAspect}).
 */
public class SrcFeatureDrf {

  /**
   * Commits the draft of pNode.
   *
   * @throws ScException when pNode is not a node of a draft tree.
   */
  public static void commitDraft(ISrcNode pNode) throws Exception {
    // Throws rather than doing nothing, so a commit asked on a node outside a draft tree is not
    // silently skipped.
    IDrfAspect vAspect = pNode.getAspect(IDrfAspect.TYPE);
    if (vAspect == null) throw new ScException("Source '" + pNode.getSrcUri() + "' is not in a draft tree.");
    vAspect.commitDraft();
  }
}

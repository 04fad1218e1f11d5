package com.velvevo.src.helpers.walkers;

import com.velvevo.src.ISrcNode;

/**
 * Chooses the nodes a walk goes through.
 */
public interface ISrcFilterNode {

  /**
   * false: pNode and the nodes below it are skipped.
   */
  boolean acceptNode(ISrcNode pNode);
}

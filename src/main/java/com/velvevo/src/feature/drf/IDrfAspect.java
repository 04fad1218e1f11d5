package com.velvevo.src.feature.drf;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Aspect of the nodes of a draft tree: a layer of changes over another tree, committed node by node.
 */
public interface IDrfAspect {

  /**
   * A node without this aspect is not in a draft tree, and SrcFeatureDrf then throws.
   */
  ISrcAspectDef<IDrfAspect> TYPE = new SrcAspectDef<>("drf", false);

  /**
   * Writes the draft of the node into the tree it is a draft of, and removes it from the layer.
   */
  void commitDraft() throws Exception;
}

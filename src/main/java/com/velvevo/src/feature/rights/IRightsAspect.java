package com.velvevo.src.feature.rights;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Aspect of the nodes whose rights are restricted.
 */
public interface IRightsAspect {

  /**
   * A node without this aspect is unrestricted, and SrcFeatureRights.isAllowed grants it every
   * right.
   */
  ISrcAspectDef<IRightsAspect> TYPE = new SrcAspectDef<>("rights", false);

  /**
   * The rights allowed on the node: a combination of the RIGHT_ constants of
   * {@link SrcFeatureRights}.
   */
  int getAllowedRights();
}

/*
 * Answers aspect lookups for extension points and the transform manager from a universe rather
 * than the wrapped node, leaving other aspects to the base wrapper, and makes new wrappers that
 * carry the same universe.
 */
package eu.velvevo.core.utils;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import com.velvevo.src.feature.transform.SrcFeatureTransform;
import com.velvevo.src.helpers.base.SrcNodeWrapper;

import eu.velvevo.core.service.transform.SvcTransform;
import eu.velvevo.core.universe.IUniverse;

import org.jetbrains.annotations.NotNull;

public class SrcNodeUniverseWrapper extends SrcNodeWrapper {

  protected IUniverse fUniverse;

  public SrcNodeUniverseWrapper(IUniverse pUniverse, ISrcNode pSubSource) {
    super(pSubSource);
    fUniverse = pUniverse;
  }

  @Override
  protected Object getAspectForThis(ISrcAspectDef pDefinition) {
    // Compared by identity, so only these exact definition constants are intercepted.
    if (pDefinition == SrcFeatureRoles.EXTPOINTS_ASPECT) {
      return fUniverse.getExtPoints();
    }
    if (pDefinition == SrcFeatureTransform.TRANSFORMMGR_ASPECT) {
      return SvcTransform.getTransformMgr(fUniverse);
    }
    return super.getAspectForThis(pDefinition);
  }

  @Override
  @NotNull
  protected ISrcNode xCreateSrcNode(@NotNull ISrcNode pSubSource) {
    // Reusing fUniverse keeps derived wrappers answering from the same universe.
    return new SrcNodeUniverseWrapper(fUniverse, pSubSource);
  }
}

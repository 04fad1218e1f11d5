package eu.velvevo.core.agt;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.feature.cachedobjects.ICachedObjectAspect;

/**
 * A behavior sheet: a source node declaring agent types, read with its own path aliases.
 */
public interface IBehaviorSheet {

  /** Key of the behavior sheet among the cached objects of a node. */
  ISrcAspectDef<ICachedObjectAspect> BS_ASPECT_TYPE = new SrcAspectDef<>("behaviorSheet", true);

}

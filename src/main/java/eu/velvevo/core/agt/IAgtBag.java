package eu.velvevo.core.agt;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.feature.cachedobjects.ICachedObjectAspect;

/**
 * The agents of one source node, kept with the cached objects of the node.
 */
public interface IAgtBag {

  /** Key of the agent bag among the cached objects of a node. */
  ISrcAspectDef<ICachedObjectAspect> AGTBAG_ASPECT_TYPE = new SrcAspectDef<>("agtBag", true);

}

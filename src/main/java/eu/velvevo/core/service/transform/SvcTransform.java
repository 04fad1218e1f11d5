package eu.velvevo.core.service.transform;

import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.src.transform.ITransformMgr;

/**
 * Stand-in of the transform service's static access to the transform manager, so that the remote
 * content service compiles on this branch; the transform service itself is written elsewhere and
 * replaces this file. Here no transformation is known.
 */
public class SvcTransform {

  public static ITransformMgr getTransformMgr(IUniverse pUniverse) {
    return pParams -> null;
  }
}

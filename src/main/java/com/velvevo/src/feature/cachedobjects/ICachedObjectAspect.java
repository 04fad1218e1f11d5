package com.velvevo.src.feature.cachedobjects;

/**
 * Aspect of the nodes that keep an object built from their content (a DOM...), until their
 * content changes. Each kind of object has its own definition of aspect (see
 * {@link SrcFeatureCachedObjects#DOM_ASPECT_TYPE}).
 */
public interface ICachedObjectAspect {

  /**
   * The object kept for the node; if none, the object built from the content (and kept) when
   * pBuildIfNone, null otherwise.
   */
  Object getCachedObject(boolean pBuildIfNone) throws Exception;
}

package com.velvevo.src.feature.refresh;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Aspect of the nodes of a tree that keeps things in memory about its storage.
 */
public interface IRefreshAspect {

  /**
   * This is the key used with getAspect. A node without this aspect reads its storage each time.
   */
  ISrcAspectDef<IRefreshAspect> TYPE = new SrcAspectDef<>("refresh", false);

  /**
   * Forgets what is kept in memory about the node and the nodes below it, so that they are read
   * again from the storage.
   */
  void refresh() throws Exception;
}

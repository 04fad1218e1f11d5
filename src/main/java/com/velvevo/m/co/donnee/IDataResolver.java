package com.velvevo.m.co.donnee;

import com.velvevo.src.feature.paths.ISrcNodeResolver;

/**
 * Resolves what a data definition refers to while it is loaded (source nodes, namespace prefixes).
 * <p>
 * Minimal form: the universe loaders only carry it from loader to sub-loader (see
 * UniverseSubLoaderBase.setCurrentDataResolver); the data layer gives it its members.
 * </p>
 */
public interface IDataResolver {

  /**
   * Resolver of the paths and references read in the definition: the source node of the file being
   * read.
   */
  ISrcNodeResolver getSrcNodeResolver();
}

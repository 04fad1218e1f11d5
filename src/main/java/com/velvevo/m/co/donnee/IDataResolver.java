package com.velvevo.m.co.donnee;

import com.velvevo.src.feature.paths.ISrcNodeResolver;

import eu.velvevo.xml.xalan.utils.PrefixResolverStatic;

/**
 * Resolves what a data definition refers to while it is read: the source node its relative paths
 * start from, and the namespace prefixes in scope for its XPath expressions.
 * <p>
 * The universe loader gives each of its sub-loaders the resolver of the file being read
 * (UniverseSubLoaderBase.setCurrentDataResolver).
 * </p>
 */
public interface IDataResolver {

  /**
   * The source node relative paths and XML references (entities, xsl:include) are resolved from;
   * may be null when the definition does not come from a source node.
   */
  ISrcNodeResolver getSrcNodeResolver();

  /**
   * The namespace prefixes XPath expressions of the definitions are compiled with. Loaders add the
   * prefixes declared in their file as they read it.
   */
  PrefixResolverStatic getNsPrefixResolver();

}

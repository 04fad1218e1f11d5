package com.velvevo.m.co.donnee;

import com.velvevo.src.feature.paths.ISrcNodeResolver;

import eu.velvevo.xml.xalan.utils.PrefixResolverStatic;

/**
 * The data resolver of one source node (a file being read), with its own set of namespace
 * prefixes.
 */
public class DataResolver implements IDataResolver {

  protected ISrcNodeResolver fSrcNodeResolver;

  /**
   * Each resolver owns its own prefix set, so the prefixes a loader adds for one file stay out of
   * the resolvers of other files.
   */
  protected PrefixResolverStatic fNsPrefixResolver = new PrefixResolverStatic();

  public DataResolver(ISrcNodeResolver pSrcNodeResolver) {
    fSrcNodeResolver = pSrcNodeResolver;
  }

  @Override
  public ISrcNodeResolver getSrcNodeResolver() {
    return fSrcNodeResolver;
  }

  @Override
  public PrefixResolverStatic getNsPrefixResolver() {
    return fNsPrefixResolver;
  }

}

package com.velvevo.src.feature.paths;

import com.velvevo.src.ISrcNode;

import javax.xml.transform.URIResolver;

import org.xml.sax.EntityResolver;

/**
 * A source node that also resolves the references (entities, URIs of stylesheets) of the XML it
 * holds, relative to itself, after their aliases are replaced (see
 * {@link SrcFeaturePaths#newSrcNodeResolver(ISrcNode, ISrcAliasResolver)}).
 */
public interface ISrcNodeResolver extends ISrcNode, EntityResolver, URIResolver {

  /**
   * The resolver of the aliases of the references, null for none.
   */
  ISrcAliasResolver getAliasResolver();

  /**
   * newSrcNodeResolver sets this on the node it returns. null means references are taken as given.
   */
  void setAliasResolver(ISrcAliasResolver pAliasResolver);
}

package com.velvevo.src.feature.paths;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.base.SrcNodeWrapper;

import java.io.IOException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import org.xml.sax.InputSource;

/**
 * A node as a resolver of the references of its XML (see
 * {@link SrcFeaturePaths#newSrcNodeResolver(ISrcNode, ISrcAliasResolver)}). The nodes found from it
 * are resolvers too, with the same alias resolver.
 */
public class SrcNodeResolver extends SrcNodeWrapper implements ISrcNodeResolver {

  protected ISrcAliasResolver fAliasResolver;

  public SrcNodeResolver(ISrcNode pSubSource, ISrcAliasResolver pAliasResolver) {
    super(pSubSource);
    fAliasResolver = pAliasResolver;
  }

  @Override
  public ISrcAliasResolver getAliasResolver() {
    return fAliasResolver;
  }

  @Override
  public void setAliasResolver(ISrcAliasResolver pAliasResolver) {
    fAliasResolver = pAliasResolver;
  }

  @Override
  public InputSource resolveEntity(String pPublicId, String pSystemId) throws IOException {
    // Passes this wrapper as the node to resolve from, together with the current alias resolver.
    return SrcFeaturePaths.resolveXmlEntity(this, fAliasResolver, pPublicId, pSystemId);
  }

  @Override
  public Source resolve(String pHref, String pBase) throws TransformerException {
    return SrcFeaturePaths.resolveXmlUri(this, fAliasResolver, pHref, pBase);
  }

  @Override
  protected ISrcNode xCreateSrcNode(ISrcNode pSubSource) {
    // Nodes found from this one get the alias resolver this node holds at that moment. A later
    // setAliasResolver here does not reach wrappers that were already created.
    return new SrcNodeResolver(pSubSource, fAliasResolver);
  }
}

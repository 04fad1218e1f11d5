package com.velvevo.src.feature.relocate;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.base.SrcNodeWrapper;

/**
 * A node of a tree seen in the tree relocated at one of its nodes (see
 * {@link SrcFeatureRelocate#relocateAsRoot(ISrcNode)}).
 */
public class SrcNodeRelocated extends SrcNodeWrapper {

  /** URI, in the tree of the sub source, of the root of the relocated tree. */
  protected final String fBaseUri;

  public SrcNodeRelocated(ISrcNode pSubSource, String pBaseUri) {
    super(pSubSource);
    fBaseUri = pBaseUri;
  }

  @Override
  public String getSrcUri() {
    // The sub node's URI must start with fBaseUri. For example, "/a/b/c" with base "/a" gives
    // "/b/c", and the base node itself gives "".
    return getSubSrcNode().getSrcUri().substring(fBaseUri.length());
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) {
    // The base is put back in front, so "/b" looks up "/a/b" in the sub tree.
    return xCreateSrcNode(getSubSrcNode().findNodeByUri(fBaseUri + pUri));
  }

  @Override
  protected ISrcNode xCreateSrcNode(ISrcNode pSubSource) {
    return new SrcNodeRelocated(pSubSource, fBaseUri);
  }

  @Override
  public boolean equals(Object pObj) {
    return pObj instanceof SrcNodeRelocated && ((SrcNodeRelocated) pObj).fBaseUri.equals(fBaseUri) && ((SrcNodeRelocated) pObj).fSubSrcContent.equals(fSubSrcContent);
  }

  @Override
  public int hashCode() {
    // Ignores fBaseUri, yet stays consistent with equals, because equal objects always have equal
    // sub contents.
    return fSubSrcContent.hashCode();
  }
}

package com.velvevo.src.helpers.base;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A node standing for another one (the sub source): every method goes to the sub source. The
 * nodes found from this one are the nodes of the sub source wrapped by
 * {@link #xCreateSrcNode(ISrcNode)}.
 * <p>
 * Aspects: {@link ISrcNode#TYPE} gives this wrapper; the other aspects are those of the sub source
 * that {@link #isAspectFromSubSourceAllowed(ISrcAspectDef)} lets through. A subclass adds its own
 * aspects by overriding {@link #getAspectForThis(ISrcAspectDef)}.
 * </p>
 */
public class SrcNodeWrapper implements ISrcNode {

  /**
   * The constructor only ever stores an ISrcNode, so the cast in getSubSrcNode holds.
   */
  protected ISrcContent fSubSrcContent;

  public SrcNodeWrapper(ISrcNode pSubSource) {
    fSubSrcContent = pSubSource;
  }

  public ISrcNode getSubSrcNode() {
    return (ISrcNode) fSubSrcContent;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    return (T) getAspectForThis(pDefinition);
  }

  /**
   * The aspect pDefinition of this node (see {@link #getAspect(ISrcAspectDef)}).
   */
  protected Object getAspectForThis(ISrcAspectDef pDefinition) {
    // TYPE must give this wrapper, or a caller would reach the sub source and leave the wrapping.
    if (pDefinition == ISrcNode.TYPE) return this;
    return isAspectFromSubSourceAllowed(pDefinition) ? fSubSrcContent.getAspect(pDefinition) : null;
  }

  /**
   * true when the aspect pDefinition of the sub source is an aspect of this node: all but
   * {@link ISrcNode#TYPE} by default.
   */
  protected boolean isAspectFromSubSourceAllowed(ISrcAspectDef pDefinition) {
    // The TYPE aspect of the sub source would be the sub node itself, so it is kept out.
    return pDefinition != ISrcNode.TYPE;
  }

  /**
   * The node standing for pSubSource, a node found from the sub source: a wrapper of the same kind
   * by default.
   */
  protected ISrcNode xCreateSrcNode(ISrcNode pSubSource) {
    // Subclasses override this so that found nodes keep their behavior (see SrcNodeCanonXml).
    return new SrcNodeWrapper(pSubSource);
  }

  @Override
  public String getSrcUri() {
    return getSubSrcNode().getSrcUri();
  }

  @Override
  public String getContentName() {
    return getSubSrcNode().getContentName();
  }

  @Override
  public int getContentStatus() {
    return fSubSrcContent.getContentStatus();
  }

  @Override
  public long getContentSize() {
    return fSubSrcContent.getContentSize();
  }

  @Override
  public long getLastModif() {
    return fSubSrcContent.getLastModif();
  }

  @Override
  public long getTreeLastModif() {
    // This is the date of the sub source's tree, not read through wrapped children.
    return getSubSrcNode().getTreeLastModif();
  }

  @Override
  public String getContentType() {
    return fSubSrcContent.getContentType();
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    return fSubSrcContent.newInputStream(pEnsureBuffered);
  }

  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    return fSubSrcContent.newOutputStream(pEnsureBuffered);
  }

  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChilds) {
    return fSubSrcContent.listChildrenNames(pListToAppend, pStatusChilds);
  }

  @Override
  public void createAsFile() throws Exception {
    fSubSrcContent.createAsFile();
  }

  @Override
  public void createAsFolder() throws Exception {
    fSubSrcContent.createAsFolder();
  }

  @Override
  public boolean removeSrc() throws Exception {
    return fSubSrcContent.removeSrc();
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) {
    // Every node found is wrapped again, so navigation stays inside the wrapping.
    return xCreateSrcNode(getSubSrcNode().findNodeByUri(pUri));
  }

  @Override
  public ISrcContent findContentByUri(String pUri) {
    // Going through findNodeByUri wraps the content too.
    return findNodeByUri(pUri);
  }

  @Override
  public ISrcNode findNodeChild(String pName) {
    return xCreateSrcNode(getSubSrcNode().findNodeChild(pName));
  }

  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) {
    if (pListToAppend == null) pListToAppend = new ArrayList<>();
    // The children come from the sub source's nodes, each wrapped.
    for (ISrcNode vChild : getSubSrcNode().listChildrenNodes(null)) {
      pListToAppend.add(xCreateSrcNode(vChild));
    }
    return pListToAppend;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + fSubSrcContent + "]";
  }
}

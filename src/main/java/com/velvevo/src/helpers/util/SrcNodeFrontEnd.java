package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.helpers.base.SrcNodeBase;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The node at a URI of the tree of a server: its content is the content of the node the server
 * gives at that URI, and the nodes found from it are the front ends of the same server. On a
 * {@link SrcServerMultiSources}, the content is that of the source that shows at the URI and the
 * children are those of all the sources.
 */
public class SrcNodeFrontEnd extends SrcNodeBase {

  protected final ISrcServer fServer;

  protected final String fUri;

  public SrcNodeFrontEnd(ISrcServer pServer, String pUri) {
    fServer = pServer;
    fUri = pUri;
  }

  public ISrcServer getSrcServer() {
    return fServer;
  }

  /**
   * The node of the server holding the content, null when there is none.
   */
  protected ISrcNode xGetSubNode() {
    // On multiple sources, this is the node of the source that shows at the URI.
    if (fServer instanceof SrcServerMultiSources) return ((SrcServerMultiSources) fServer).findSourceNode(fUri);
    return fServer.findNodeByUri(fUri);
  }

  protected ISrcNode xGetSubNodeNotNull() {
    ISrcNode vSub = xGetSubNode();
    // A missing node reads as a SrcNodeNull, so the reading methods need no null check.
    return vSub != null ? vSub : new SrcNodeNull(fUri);
  }

  /**
   * The front end at pUri of the same server.
   */
  protected ISrcNode xNewFrontEnd(String pUri) {
    return new SrcNodeFrontEnd(fServer, pUri);
  }

  /**
   * Gives this node for {@link ISrcNode#TYPE}, the aspects of the node holding the content for the
   * others.
   */
  @Override
  @SuppressWarnings("unchecked")
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    // The server is asked again on each call, so the result follows the server's current state.
    if (pDefinition == ISrcNode.TYPE) return (T) this;
    ISrcNode vSub = xGetSubNode();
    return vSub != null ? vSub.getAspect(pDefinition) : null;
  }

  @Override
  public String getSrcUri() {
    return fUri;
  }

  @Override
  public String getContentName() {
    // The root "" has no leaf name in its URI, so the name comes from the node holding the
    // content.
    return fUri.isEmpty() ? xGetSubNodeNotNull().getContentName() : super.getContentName();
  }

  @Override
  public int getContentStatus() {
    // On multiple sources, the status comes from the server, not only from the one node showing.
    if (fServer instanceof SrcServerMultiSources) return ((SrcServerMultiSources) fServer).getContentStatus(fUri);
    return xGetSubNodeNotNull().getContentStatus();
  }

  @Override
  public long getContentSize() {
    return xGetSubNodeNotNull().getContentSize();
  }

  @Override
  public long getLastModif() {
    return xGetSubNodeNotNull().getLastModif();
  }

  @Override
  public String getContentType() {
    return xGetSubNodeNotNull().getContentType();
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    return xGetSubNodeNotNull().newInputStream(pEnsureBuffered);
  }

  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    return xGetSubNodeForWriting().newOutputStream(pEnsureBuffered);
  }

  @Override
  public void createAsFile() throws Exception {
    xGetSubNodeForWriting().createAsFile();
  }

  @Override
  public void createAsFolder() throws Exception {
    xGetSubNodeForWriting().createAsFolder();
  }

  @Override
  public boolean removeSrc() throws Exception {
    ISrcNode vSub = xGetSubNode();
    // false when there is no node at this URI.
    return vSub != null && vSub.removeSrc();
  }

  protected ISrcNode xGetSubNodeForWriting() {
    ISrcNode vSub = xGetSubNode();
    // With no node at the URI, writes are refused as read only instead of going to a SrcNodeNull.
    if (vSub == null) throw xReadOnly();
    return vSub;
  }

  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChilds) {
    if (fServer instanceof SrcServerMultiSources) return ((SrcServerMultiSources) fServer).listChildrenNames(fUri, pListToAppend, pStatusChilds);
    return xGetSubNodeNotNull().listChildrenNames(pListToAppend, pStatusChilds);
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) {
    // The server is not asked here: the front end exists even with nothing at pUri and looks it up
    // on use.
    return xNewFrontEnd(pUri);
  }

  @Override
  public ISrcNode findNodeChild(String pName) {
    // Under the root "", this gives "/" + pName.
    return xNewFrontEnd(fUri + "/" + pName);
  }

  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) {
    if (pListToAppend == null) pListToAppend = new ArrayList<>();
    for (String vName : listChildrenNames(null, 0))
      pListToAppend.add(findNodeChild(vName));
    return pListToAppend;
  }

  @Override
  public boolean equals(Object pObj) {
    // The same server (by identity) and the same URI.
    return pObj instanceof SrcNodeFrontEnd && ((SrcNodeFrontEnd) pObj).fServer == fServer && ((SrcNodeFrontEnd) pObj).fUri.equals(fUri);
  }

  @Override
  public int hashCode() {
    // This agrees with equals: equal front ends share their URI.
    return fUri.hashCode();
  }
}

/*
 * Exposes a source-tree node as an Ant Resource, so Ant tasks can read it, write it and, when it
 * is a folder, iterate its children as further resources. The node is either given to a
 * constructor or found lazily by getSrcNode from a project reference named by fromId, optionally
 * walked down by path. initSrcNode copies the node's name, existence, date, folder flag and size
 * into the Resource fields. iterator relies on that step having run before it checks isDirectory,
 * and each child it yields keeps the same URI root, child collection name and filter. When this
 * resource is an Ant reference, the referenced resource is used instead of any local state.
 */
package com.velvevo.m.co.ant;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.fs.mini.FsMiniFactory;
import com.velvevo.src.helpers.walkers.ISrcFilterNode;
import com.velvevo.src.helpers.walkers.SrcIteratorNode;
import com.velvevo.src.helpers.walkers.SrcIteratorNodeColl;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.collections.IteratorBufferedNextBase;
import eu.velvevo.commons.util.lang.TunneledException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Iterator;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Resource;
import org.apache.tools.ant.types.resources.FileResource;

public class AntResourceSrcNode extends Resource {

  /**
   * Id of a project reference to resolve the node from; the reference may be a FileResource or
   * another AntResourceSrcNode.
   */
  protected String fFromId;
  protected String fPath;
  protected ISrcNode fSrcNode;

  /**
   * URI prefix cut from each node's URI to form the resource name; see initSrcNode.
   */
  protected String fUriCollectionRoot = "";
  /**
   * When set, children are listed from this named collection and fSrcChildrenFilter is not used.
   */
  protected String fSrcChildrenCollName;
  protected ISrcFilterNode fSrcChildrenFilter;

  public AntResourceSrcNode() {}
  
  public AntResourceSrcNode(ISrcNode pSrcNode) {
    initSrcNode(pSrcNode);
  }

  public AntResourceSrcNode(String pUriRoot, ISrcNode pSrcNode) {
    initSrcNode(pUriRoot, pSrcNode);
  }
  
  public AntResourceSrcNode(String pUriRoot, ISrcNode pSrcNode, String pSrcChildrenCollName, ISrcFilterNode pSrcChildrenFilter) {
    initSrcNode(pUriRoot, pSrcNode);
    fSrcChildrenCollName = pSrcChildrenCollName;
    fSrcChildrenFilter = pSrcChildrenFilter;
  }
  
  public String getFromId() {
    return fFromId;
  }
  
  public void setFromId(String pFromId) {
    fFromId = pFromId;
  }
  
  public String getPath() {
    return fPath;
  }
  
  public void setPath(String pPath) {
    fPath = pPath;
  }

  protected void setSrcNode(ISrcNode srcNode) {
    fSrcNode = srcNode;
  }

  /**
   * Returns the node set directly if there is one, otherwise resolves fFromId and then fPath.
   * initSrcNode stores the resolved node in fSrcNode, so the lookup and path walk run once and
   * later calls return that node. It throws when neither a node nor fromId is given.
   */
  public ISrcNode getSrcNode() {
    if (isReference()) {
      return ((AntResourceSrcNode) getCheckedRef()).getSrcNode();
    } else {
      if (fSrcNode != null)
        return fSrcNode;

      if (fFromId != null) {
        Object vFrom = getProject().getReference(fFromId);
        if (vFrom == null)
          throw new BuildException("Reference Id not found: " + fFromId);

        ISrcNode vNode;
        if (vFrom instanceof FileResource) {
          File vFile = ((FileResource) vFrom).getFile();
          vNode = FsMiniFactory.newNodeFromCanonicalFile(vFile, true);
        } else {
          vNode = ((AntResourceSrcNode) vFrom).getSrcNode();
        }
        if (fPath != null) {
          try {
            vNode = SrcFeaturePaths.findNodeByPath(vNode, fPath, vNode.getContentStatus() == 1);
          } catch (Exception e) {
            throw new BuildException("Resolve path '" + fPath + "'failed from : " + fFromId, e);
          }
        }
        // The resolved node gives this resource its name, folder flag, size and date.
        initSrcNode(vNode);
        return vNode;
      }
    }

    throw new BuildException("SrcNode not specified.");
  }

  protected void initSrcNode(ISrcNode pSrcNode) throws BuildException {
    initSrcNode("", pSrcNode);
  }

  /**
   * Status -1 marks the resource as not existing, 2 as a folder, and only 1 sets a size. The name
   * is the URI with the root and one separator removed: root "/docs" and URI "/docs/a/b.xml" give
   * "a/b.xml". The one-argument form uses root "", so "/a/b.xml" gives "a/b.xml". A node with an
   * empty URI is named by its content name instead.
   */
  protected void initSrcNode(String pUriRoot, ISrcNode pSrcNode) throws BuildException {
    fUriCollectionRoot = pUriRoot;
    setSrcNode(pSrcNode);
    try {
      int vSt = pSrcNode.getContentStatus();
      if (pSrcNode.getSrcUri().length() == 0) {
        // The node is stored before its name is read, so getSrcNode returns it here instead of
        // resolving fromId.
        setName(getSrcNode().getContentName());
      } else {
        setName(getSrcNode().getSrcUri().substring(fUriCollectionRoot.length() + 1));
      }
      setExists(vSt != -1);
      setLastModified(pSrcNode.getLastModif());
      setDirectory(vSt == 2);
      if (vSt == 1) {
        setSize(pSrcNode.getContentSize());
      }
    } catch (Exception e) {
      throw new BuildException(LogMgr.getMessage(e).readAsTextFormat(true));
    }
  }

  @Override
  public Iterator<Resource> iterator() {
    if (isReference())
      return getRef().iterator();
    // A node given by fromId is resolved first, so that it is known as a folder or not.
    getSrcNode();
    if (!isDirectory()) {
      return Collections.singleton((Resource) this).iterator();
    }

    try {
      final String vUriRoot = fUriCollectionRoot;
      final SrcIteratorNode<ISrcNode> vSrcIt = buildChildrenIt();
      // Children are produced lazily: hasNext pulls the next node into the buffered fNext field
      // and wraps it in a resource with this one's root, collection name and filter. A null node
      // ends the iteration. Checked errors are tunneled because hasNext cannot throw them.
      return new IteratorBufferedNextBase<Resource>() {
        @Override
        public boolean hasNext() {
          if (fNext != null) {
            return true;
          }
          try {
            ISrcNode vNext = vSrcIt.nextNode();
            fNext = (vNext == null) ? null : new AntResourceSrcNode(vUriRoot, vNext, fSrcChildrenCollName, fSrcChildrenFilter);
          } catch (Exception e) {
            throw TunneledException.wrap(e);
          }
          return fNext != null;
        }
      };
    } catch (Exception e) {
      throw new BuildException(LogMgr.getMessage(e).readAsTextFormat(true));
    }
  }

  
  
  /**
   * A collection name takes precedence; the children filter applies only without one.
   */
  protected SrcIteratorNode<ISrcNode> buildChildrenIt() {
    if (fSrcChildrenCollName != null)
      return (SrcIteratorNode<ISrcNode>) new SrcIteratorNodeColl(getSrcNode()).setCollection(fSrcChildrenCollName);
    else
      return new SrcIteratorNode<ISrcNode>(getSrcNode(), fSrcChildrenFilter);
  }
  
  @Override
  public InputStream getInputStream() throws IOException {
    // Streams come from the referenced resource for a reference, otherwise from the resolved node;
    // failures become IOException with the logged message text.
    if (isReference())
      return getRef().getInputStream();
    try {
      return getSrcNode().newInputStream(true);
    } catch (Exception e) {
      throw new IOException(LogMgr.getMessage(e).readAsTextFormat(true));
    }
  }

  @Override
  public OutputStream getOutputStream() throws IOException {
    if (isReference())
      return getRef().getOutputStream();
    try {
      return getSrcNode().newOutputStream(true);
    } catch (Exception e) {
      throw new IOException(LogMgr.getMessage(e).readAsTextFormat(true));
    }
  }

  @Override
  public String toString() {
    // Resolves the node first, so this throws a BuildException when neither a node nor fromId is
    // set.
    return getSrcNode().getSrcUri();
  }
}

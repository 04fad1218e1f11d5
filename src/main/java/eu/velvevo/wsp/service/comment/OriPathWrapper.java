package eu.velvevo.wsp.service.comment;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The DOM of the document of an {@link OriPath} (parsed anew, so that the changes stay out of any
 * cached DOM until it is written back) and the node its relative path points at.
 */
public class OriPathWrapper {

  protected OriPath fOriPath;

  protected Document fDocument;

  public OriPathWrapper(OriPath pOriPath, IHWorkspace pWorkspace) throws Exception {
    fOriPath = pOriPath;
    // The refUri is resolved from the root of the workspace.
    ISrcNode vNode = SrcFeatureIds.findNodeByRefUri(pWorkspace.findNodeByUri(""), pOriPath.getRefUri());
    if (vNode == null) throw new Exception("Document '" + pOriPath.getRefUri() + "' not found.");
    fDocument = SrcFeatureCachedObjects.parseDom(vNode);
  }

  public Document getDocument() {
    return fDocument;
  }

  /** The node at the relative path. */
  public Node getNode() throws Exception {
    int[] vPath = fOriPath.getRelativePath();
    // Step 0 is always the document's first child (the constructor of OriPath requires it), so the
    // loop starts at index 1.
    Node vNode = fDocument.getFirstChild();
    // item returns null past the last child. That ends the walk and leads to the exception below.
    for (int i = 1; i < vPath.length && vNode != null; i++) vNode = vNode.getChildNodes().item(vPath[i]);
    if (vNode == null) throw new Exception("No node at '" + fOriPath + "'.");
    return vNode;
  }

  /** The XML comment at the relative path. */
  public Node getComment() throws Exception {
    Node vNode = getNode();
    if (vNode.getNodeType() != Node.COMMENT_NODE) throw new Exception("No comment at '" + fOriPath + "'.");
    return vNode;
  }

  /**
   * Inserts an XML comment holding pXml at the relative path: before the node that is there, or
   * as the last child of its parent when the index is the number of children.
   */
  public void insertComment(String pXml) throws Exception {
    int[] vPath = fOriPath.getRelativePath();
    // Path "0" alone has no parent to insert into.
    if (vPath.length < 2) throw new Exception("A comment cannot be put beside the root of the document: '" + fOriPath + "'.");
    Node vParent = fDocument.getFirstChild();
    // Walks to the parent. The last index is the insert position.
    for (int i = 1; i < vPath.length - 1 && vParent != null; i++) vParent = vParent.getChildNodes().item(vPath[i]);
    int vIndex = vPath[vPath.length - 1];
    // E.g. a parent with 3 children: index 3 appends (item gives null and insertBefore then
    // appends), index 4 throws.
    if (vParent == null || vIndex > vParent.getChildNodes().getLength()) throw new Exception("No place for a comment at '" + fOriPath + "'.");
    vParent.insertBefore(fDocument.createComment(pXml), vParent.getChildNodes().item(vIndex));
  }

  /** Replaces the content of the XML comment at the relative path by pXml. */
  public void updateComment(String pXml) throws Exception {
    // Throws unless the node at the path is an XML comment.
    getComment().setNodeValue(pXml);
  }

  /** Removes the node at the relative path. */
  public void removeNode() throws Exception {
    Node vNode = getNode();
    // Removes whatever node is there, comment or not.
    vNode.getParentNode().removeChild(vNode);
  }
}

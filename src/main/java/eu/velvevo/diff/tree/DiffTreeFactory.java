package eu.velvevo.diff.tree;

import eu.velvevo.diff.bcd.api.IDiffAnalyzer;
import eu.velvevo.diff.bcd.api.IDiffContext;
import eu.velvevo.diff.tree.api.IDiffBNode;
import eu.velvevo.diff.tree.api.IDiffCNode;
import eu.velvevo.diff.tree.api.IDiffNode;
import eu.velvevo.diff.tree.impl.DiffBNode;
import eu.velvevo.diff.tree.impl.DiffCNode;
import eu.velvevo.diff.tree.impl.DiffNode;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Builds the diff trees of DOM nodes (usually documents), then sets the analyzer of the root from
 * the schema of the context's engine and inits it (a parentable analyzer sets those of the
 * descendants).
 * <p>
 * Kept: elements, their attributes (except namespace declarations) and texts; adjacent texts and
 * CDATA sections are one text. Comments and processing instructions are left out. A filter can
 * reject nodes, with their descendants.
 * </p>
 */
public class DiffTreeFactory {

  /** Tells which DOM nodes go into a diff tree. */
  public interface IFilterDomNode {
    String ACCEPT = "accept";
    String REJECT = "reject";

    /** {@link #ACCEPT} or {@link #REJECT} (the node and its descendants are left out). */
    String filterNode(Node pNode);
  }

  protected static final DiffTreeFactory sSingleton = new DiffTreeFactory();

  public static DiffTreeFactory get() {
    return sSingleton;
  }

  /**
   * The whole tree is made of DiffBNode, and the root is the one given an analyzer.
   */
  public IDiffBNode buildBNodeFromDom(Node pRoot, IFilterDomNode pFilter, IDiffContext pContext) {
    DiffNode vRoot = xBuild(pRoot, null, pFilter, true);
    xInitRoot(vRoot, pContext);
    return (IDiffBNode) vRoot;
  }

  public IDiffCNode buildCNodeFromDom(Node pRoot, IFilterDomNode pFilter, IDiffContext pContext) {
    DiffNode vRoot = xBuild(pRoot, null, pFilter, false);
    xInitRoot(vRoot, pContext);
    return (IDiffCNode) vRoot;
  }

  /**
   * Only the root gets its analyzer here; the cast requires a context that also implements
   * IDiffContextInternal.
   */
  protected void xInitRoot(DiffNode pRoot, IDiffContext pContext) {
    IDiffAnalyzer vAnalyzer = pContext.getEngine().getAnalyzerFinder().findAnalyzer(pRoot);
    pRoot.setAnalyzer(vAnalyzer);
    vAnalyzer.initNode(pRoot, (IDiffContext.IDiffContextInternal) pContext);
  }

  protected DiffNode xNewNode(Node pDomNode, short pType, IDiffNode pParent, boolean pBase) {
    return pBase ? new DiffBNode(pDomNode, pType, pParent) : new DiffCNode(pDomNode, pType, pParent);
  }

  /**
   * Without a filter every node is kept; any answer other than REJECT, null included, keeps the
   * node.
   */
  protected static boolean xIsAccepted(Node pNode, IFilterDomNode pFilter) {
    return pFilter == null || !IFilterDomNode.REJECT.equals(pFilter.filterNode(pNode));
  }

  protected DiffNode xBuild(Node pDomNode, IDiffNode pParent, IFilterDomNode pFilter, boolean pBase) {
    // Any root that is not a document is taken as an element (type 1).
    short vType = (short) (pDomNode.getNodeType() == Node.DOCUMENT_NODE ? 9 : 1);
    DiffNode vNode = xNewNode(pDomNode, vType, pParent, pBase);
    NamedNodeMap vAttrs = pDomNode.getAttributes();
    if (vAttrs != null && vAttrs.getLength() > 0) {
      List<IDiffNode> vList = new ArrayList<>();
      for (int i = 0; i < vAttrs.getLength(); i++) {
        Node vAttr = vAttrs.item(i);
        String vName = vAttr.getNodeName();
        // Namespace declarations are skipped before the filter is asked, so a filter never sees
        // them.
        if ("http://www.w3.org/2000/xmlns/".equals(vAttr.getNamespaceURI()) || vName.equals("xmlns") || vName.startsWith("xmlns:")) continue;
        if (xIsAccepted(vAttr, pFilter)) vList.add(xNewNode(vAttr, (short) 2, vNode, pBase));
      }
      vNode.setAttributes(vList.toArray(new IDiffNode[0]));
    }
    List<IDiffNode> vChildren = new ArrayList<>();
    DiffNode vPrevText = null;
    // A skipped node (comment, processing instruction or rejected node) does not reset vPrevText.
    // Texts around it merge: "a<!--x-->b" gives one text "ab".
    for (Node vChild = pDomNode.getFirstChild(); vChild != null; vChild = vChild.getNextSibling()) {
      short vChildType = vChild.getNodeType();
      // Filtering is done per DOM text, before merging, so a rejected text never reaches the
      // merged value.
      if (vChildType != Node.ELEMENT_NODE && vChildType != Node.TEXT_NODE && vChildType != Node.CDATA_SECTION_NODE) continue;
      if (!xIsAccepted(vChild, pFilter)) continue;
      if (vChildType == Node.ELEMENT_NODE) {
        vChildren.add(xBuild(vChild, vNode, pFilter, pBase));
        // An element ends the current text: the next text starts a new node.
        vPrevText = null;
      } else if (vPrevText != null) {
        vPrevText.appendValue(vChild.getNodeValue());
      } else {
        vPrevText = xNewNode(vChild, (short) 3, vNode, pBase);
        vChildren.add(vPrevText);
      }
    }
    vNode.setChildren(vChildren.toArray(new IDiffNode[0]));
    return vNode;
  }
}

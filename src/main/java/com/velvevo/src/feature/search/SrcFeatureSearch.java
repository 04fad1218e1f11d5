package com.velvevo.src.feature.search;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.helpers.walkers.SrcIteratorNode;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchRequestCompiled;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;
import com.velvevo.src.search.impl.RequestEditable;
import com.velvevo.src.search.impl.SearchContext;
import com.velvevo.src.search.impl.SearchExecutorGeneric;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/** The search executors of the trees of nodes, the requests on the fields of the nodes, and the running of a search request on a tree. */
public class SrcFeatureSearch {

  /** Adds to pList the executor of the tree of pNode, if it has one. */
  public static void listExecutors(ISrcNode pNode, List<ISearchExecutor> pList) {
    ISearchExecutor vExecutor = pNode.getAspect(ISearchExecutor.TYPE);
    if (vExecutor != null) pList.add(vExecutor);
  }

  /** Parses an XML request: its root element. */
  public static Element parseXmlRequest(Reader pReader) throws Exception {
    DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
    vFactory.setNamespaceAware(true);
    return vFactory.newDocumentBuilder().parse(new InputSource(pReader)).getDocumentElement();
  }

  /**
   * Compiles a request on the fields of the nodes of the tree of pRoot:
   * <code>&lt;request&gt;&lt;field key="itModel" value="note"/&gt;...&lt;/request&gt;</code>, a node
   * matches when each field has the given value.
   */
  public static ISearchRequestCompiled compileRequest(Element pRequest, ISrcNode pRoot) {
    List<String[]> vConds = new ArrayList<>();
    for (Node vCh = pRequest.getFirstChild(); vCh != null; vCh = vCh.getNextSibling()) {
      if (vCh instanceof Element && "field".equals(vCh.getLocalName())) {
        vConds.add(new String[] {((Element) vCh).getAttribute("key"), ((Element) vCh).getAttribute("value")});
      }
    }
    return new ISearchRequestCompiled() {
      @Override
      public ISearchContext newContext() {
        return pName -> null;
      }

      @Override
      public boolean match(ISrcNode pNode, ISearchContext pContext) throws Exception {
        for (String[] vCond : vConds) {
          if (!vCond[1].equals(String.valueOf(SrcFeatureFields.getField(pNode, vCond[0])))) return false;
        }
        return true;
      }
    };
  }

  public static boolean executeMatch(ISrcNode pNode, ISearchRequestCompiled pRequest, ISearchContext pContext) throws Exception {
    return pRequest.match(pNode, pContext);
  }

  /**
   * The nodes of the tree of pFrom (pFrom and below it) matching the expression of pRequest: listed
   * by the expression itself when it is searchable, otherwise by a walk of the tree, matched node by
   * node.
   */
  public static Iterator<ISearchResultRow> executeSearch(RequestEditable pRequest, ISrcNode pFrom) {
    List<ISearchExecutor> vExecutors = new ArrayList<>();
    listExecutors(pFrom, vExecutors);
    ISearchExecutableExp vExp = new SearchExecutorGeneric(vExecutors).makeExecutableExp(pRequest.getExp(), null);
    SearchContext vContext = new SearchContext(pRequest, pFrom);
    List<ISearchResultRow> vResult = new ArrayList<>();
    if (vExp.isSearchable()) {
      vExp.search(vContext).forEachRemaining(vResult::add);
      return vResult.iterator();
    }
    ISearchPredicate vPredicate = vExp.match(vContext);
    SrcIteratorNode<ISrcNode> vIt = new SrcIteratorNode<>(pFrom);
    for (ISrcNode vNode = pFrom; vNode != null; vNode = vIt.nextNode()) {
      ResultRowSrcNode vRow = new ResultRowSrcNode(vNode, vContext);
      if (vNode.getContentStatus() > 0 && vPredicate.match(vRow)) vResult.add(vRow);
    }
    return vResult.iterator();
  }
}

package com.velvevo.src.feature.search;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchRequestCompiled;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/** The search executors of the trees of nodes, and the requests on the fields of the nodes. */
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
        ISearchRequestCompiled vReq = this;
        return () -> vReq;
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
}

package com.velvevo.src.feature.search;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.walkers.SrcIteratorNode;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutableExp;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchRequestCompiled;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;
import com.velvevo.src.search.impl.RequestEditable;
import com.velvevo.src.search.impl.RequestSaxHandler;
import com.velvevo.src.search.impl.SearchContext;
import com.velvevo.src.search.impl.SearchExecutorGeneric;

import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** The search executors of the trees of nodes, and the parsing and running of a search request on a tree. */
public class SrcFeatureSearch {

  /** Adds to pList the executor of the tree of pNode, if it has one. */
  public static void listExecutors(ISrcNode pNode, List<ISearchExecutor> pList) {
    ISearchExecutor vExecutor = pNode.getAspect(ISearchExecutor.TYPE);
    // Only the executor found from pNode is listed. Without one, pList is left unchanged.
    if (vExecutor != null) pList.add(vExecutor);
  }

  /** Parses an XML request, in the format of {@link RequestSaxHandler}. */
  public static RequestEditable parseXmlRequest(Reader pReader) throws Exception {
    RequestSaxHandler vHandler = new RequestSaxHandler();
    XMLReader vReader = PoolXmlReader.singleton().popXmlReaderAutoPooling(true, false);
    // Hooks the handler into the reader, which must be done before the parse.
    vHandler.initSaxHandlerForRoot(vReader);
    vReader.parse(new InputSource(pReader));
    return vHandler.getRequest();
  }

  /** Compiles pRequest to match nodes one by one (the tree of pRoot gives the context of the search). */
  public static ISearchRequestCompiled compileRequest(RequestEditable pRequest, ISrcNode pRoot) {
    // Built once with no executors, so the expression can only match node by node. pRoot only
    // serves to create each new context.
    ISearchExecutableExp vExp = new SearchExecutorGeneric(new ArrayList<>()).makeExecutableExp(pRequest.getExp(), null);
    return new ISearchRequestCompiled() {
      @Override
      public ISearchContext newContext() {
        return new SearchContext(pRequest, pRoot);
      }

      @Override
      public boolean match(ISrcNode pNode, ISearchContext pContext) throws Exception {
        // Only contexts made by newContext are accepted. Any other ISearchContext fails this cast.
        SearchContext vContext = (SearchContext) pContext;
        // A new predicate is built from the context on every call.
        return vExp.match(vContext).match(new ResultRowSrcNode(pNode, vContext));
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
    // A searchable expression lists its rows through the executors, and the tree is not walked.
    if (vExp.isSearchable()) {
      // All rows are gathered before returning, so the whole result is held in memory.
      vExp.search(vContext).forEachRemaining(vResult::add);
      return vResult.iterator();
    }
    ISearchPredicate vPredicate = vExp.match(vContext);
    SrcIteratorNode<ISrcNode> vIt = new SrcIteratorNode<>(pFrom);
    // Visits pFrom first, then each node nextNode gives, and stops on null.
    for (ISrcNode vNode = pFrom; vNode != null; vNode = vIt.nextNode()) {
      ResultRowSrcNode vRow = new ResultRowSrcNode(vNode, vContext);
      // Nodes with a content status of 0 or less are skipped before the predicate runs.
      if (vNode.getContentStatus() > 0 && vPredicate.match(vRow)) vResult.add(vRow);
    }
    return vResult.iterator();
  }
}

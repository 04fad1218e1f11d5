/*
 * Finds, below a start URI, the workspace items whose item-cache pointer chains reach items lying
 * outside that URI, and returns one search row per such reached item. init stores the expression's
 * path function, and search evaluates it against the context, walks the subtree and gathers rows
 * through xAddLinks. Rows are kept in a URI-ordered set, which also matches getNaturalOrder. match
 * reuses search through a PredicateFromSearch.
 */
package com.velvevo.wsp.src.search;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.WspSrcNodeItem;
import com.velvevo.m.bdp.item.fs.WspSrcNodeRes;
import com.velvevo.m.bdp.item.fs.WspSrcNodeSpace;
import com.velvevo.m.bdp.item.fs.XItemCache;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.helpers.walkers.SrcIteratorNode;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchPredicate;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.exp.LinkParentsOutOfFolder;
import com.velvevo.src.search.func.ConstantFunc;
import com.velvevo.src.search.helpers.base.ExecutableExpBase;
import com.velvevo.src.search.helpers.util.ResultRow;
import com.velvevo.src.search.helpers.util.ResultRowSrcNode;
import com.velvevo.src.search.impl.execexp.PredicateFromSearch;

import eu.velvevo.wsp.item.IWspSrc;

import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class LinkParentsOutOfFolderExecExp extends ExecutableExpBase
{
   /**
    * Start-URI function, evaluated once per search call; stays the empty-string constant until
    * init replaces it.
    */
   protected ISearchFunction fStartPath = ConstantFunc.EMPTYSTRING;

   public LinkParentsOutOfFolderExecExp(ISearchExecutor pExecutor)
   {
      super(pExecutor);
   }

   /**
    * Call before search so the expression's path is used; returns this for chaining.
    */
   public LinkParentsOutOfFolderExecExp init(LinkParentsOutOfFolder pExp, ISearchExecutor.IMakeExecutableExpContext pMakeContext)
   {
      fStartPath = pExp.getPath();
      return this;
   }

   @Override
   public ISearchPredicate match(ISearchContext.ISearchContextInternal pContext)
   {
      return new PredicateFromSearch(this, pContext);
   }

   @Override
   public boolean isSearchable()
   {
      return true;
   }

   @Override
   public Iterator<ISearchResultRow.ISearchResultRowInternal> search(ISearchContext.ISearchContextInternal pContext)
   {
      // The URI comparator makes rows with equal URIs count as duplicates, so an item reached from
      // several starts is listed once.
      SortedSet<ISearchResultRow.ISearchResultRowInternal> vListResult = new TreeSet<ISearchResultRow.ISearchResultRowInternal>(
            ISearchResultRow.COMPARATOR_RESULTROW_ONURI);
      String vUri = fStartPath.evaluate(pContext).toString();
      ISrcServer vSrcFrom = pContext.getSrcFrom();
      // Decides in xAddLinks whether rows carry the source node or only its URI.
      boolean vIsFromWspImpl = vSrcFrom instanceof IWspSrc;
      IHWorkspace vWsp = vSrcFrom.getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE);
      ISrcNode vStartNode = vWsp.findNodeByUri(vUri);
      SrcIteratorNode vItNode = new SrcIteratorNode(vStartNode);
      ISrcNode vCurrentNode = vItNode.nextNode();
      // Descend into spaces only; items and other nodes are not walked into.
      while (vCurrentNode != null)
      {
         // Exact class checks: only WspSrcNodeSpace nodes are descended into. An item has its
         // links gathered, and then its children are skipped. Any other node skips its subtree.
         if (vCurrentNode.getClass() == WspSrcNodeSpace.class)
            vCurrentNode = vItNode.nextNode();
         else if (vCurrentNode.getClass() == WspSrcNodeItem.class)
         {
            xAddLinks(vListResult, (WspSrcNodeItem) vCurrentNode, vIsFromWspImpl, pContext, vUri);
            vCurrentNode = vItNode.nextSiblingOrUncle();
         }
         else
            vCurrentNode = vItNode.nextSiblingOrUncle();
      }
      // An item start node that is not a WspSrcNodeRes is processed here as well; rows it adds
      // twice collapse in the set.
      if (vStartNode instanceof WspSrcNodeItem && !(vStartNode instanceof WspSrcNodeRes))
         xAddLinks(vListResult, (WspSrcNodeItem) vStartNode, vIsFromWspImpl, pContext, vUri);
      return vListResult.iterator();
   }

   @Override
   public Comparator<ISearchResultRow.ISearchResultRowInternal> getNaturalOrder()
   {
      return ISearchResultRow.COMPARATOR_RESULTROW_ONURI;
   }

   @SuppressWarnings({"rawtypes", "unchecked"})
   protected void xAddLinks(SortedSet<ISearchResultRow.ISearchResultRowInternal> pListResult, WspSrcNodeItem pStart, boolean pIsFromWspImpl,
         ISearchContext.ISearchContextInternal pContext, String pUriFolder)
   {
      XItemCache vItemCache = pStart.xGetItemCacheData().getItemCache();
      // The pointer chain is walked while holding the workspace's monitor.
      synchronized (vItemCache.getWsp())
      {
         for (XItemCache.XRef vPointer = vItemCache.getFirstPointer(); vPointer != null; vPointer = vPointer.fNextPointer)
         {
            // Keeps only pointed items outside the folder, as judged by isAncestorOrSameUri. With
            // folder "/a", an item "/a/b" is skipped and "/c" is added.
            if (!SrcFeatureUris.isAncestorOrSameUri(pUriFolder, vPointer.fItem.getUri()))
            {
               WspSrcNodeItem vPtdSrc = vPointer.fItem.getSource();
               // A workspace source yields node-backed rows; any other source yields plain URI
               // rows.
               ISearchResultRow.ISearchResultRowInternal vResult = pIsFromWspImpl ? new ResultRowSrcNode(vPtdSrc, pContext)
                     : new ResultRow(vPtdSrc.getSrcUri(), pContext);
               pListResult.add(vResult);
            }
         }
      }
   }

}

package com.velvevo.xsldom.xpath;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import org.apache.xml.utils.PrefixResolver;
import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Node;

/**
 * A compiled XPath (Xalan) that keeps the prefix resolver it was compiled with, to run on DOM
 * nodes.
 */
public class XPath extends org.apache.xpath.XPath {

  protected PrefixResolver fPrefixResolver;

  public XPath(String pExpr, SourceLocator pLocator, PrefixResolver pPrefixResolver, int pType, ErrorListener pErrorListener) throws TransformerException {
    // The expression is compiled against the function table of ZXPathFunctions.
    super(pExpr, pLocator, pPrefixResolver, pType, pErrorListener, com.velvevo.m.co.xpath.dom.ZXPathFunctions.getFunctionTable());
    // This is kept so that execution uses the same resolver as compilation.
    fPrefixResolver = pPrefixResolver;
  }

  /**
   * @param pType {@link #SELECT} for an expression, {@link #MATCH} for a pattern.
   */
  public static XPath createXPath(String pExpr, SourceLocator pLocator, PrefixResolver pPrefixResolver, int pType) throws TransformerException {
    return new XPath(pExpr, pLocator, pPrefixResolver, pType, null);
  }

  public static XPath createXPath(String pExpr, SourceLocator pLocator, PrefixResolver pPrefixResolver, int pType, ErrorListener pErrorListener) throws TransformerException {
    return new XPath(pExpr, pLocator, pPrefixResolver, pType, pErrorListener);
  }

  /**
   * Evaluates the expression with pContextNode as context node.
   */
  public XObject execute(XPathContext pCtx, Node pContextNode) throws TransformerException {
    // The kept resolver makes prefixes in the expression resolve as they did at compile time,
    // whatever the context node.
    return execute(pCtx, pContextNode, fPrefixResolver);
  }

  /**
   * Score of the node against the pattern, {@link #MATCH_SCORE_NONE} (negative infinity) when it
   * does not match.
   */
  public double getMatchScore(XPathContext pCtx, Node pNode) throws TransformerException {
    // Matching works on DTM handles, so the DOM node is first turned into its handle in pCtx.
    return getMatchScore(pCtx, pCtx.getDTMHandleFromNode(pNode));
  }

}

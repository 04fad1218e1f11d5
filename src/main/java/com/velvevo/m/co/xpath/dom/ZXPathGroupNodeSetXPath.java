package com.velvevo.m.co.xpath.dom;

import eu.velvevo.xml.xpath.XPath;

import java.util.Map;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.w3c.dom.Node;

/**
 * Base of the functions grouping the nodes of a node-set (first argument) by XPath expressions
 * tested on each node; the order of the expressions in their map is their priority, the first
 * being the highest group level.
 */
public abstract class ZXPathGroupNodeSetXPath extends ZXPath {

  /** The node-set to group. */
  protected Expression fArgList = null;

  /**
   * True when pExp, evaluated with pNode as context node, is true (a non-empty node-set, a
   * non-zero number...).
   */
  protected boolean matchExp(XPath pExp, Node pNode, XPathContext pCtx) throws Exception {
    // The result is converted with XPath's boolean() rules.
    return pExp.execute(pCtx, pNode).bool();
  }

  /**
   * The first expression of pExps pNode matches, null when none.
   */
  protected XPath findFirstExp(Map<XPath, TagWithNsSpecifier> pExps, Node pNode, XPathContext pCtx) throws Exception {
    return findFirstExpAfter(null, pExps, pNode, pCtx);
  }

  /**
   * The first expression after pAfter in pExps (from the first one when pAfter is null) pNode
   * matches, null when none: a group of a lower level than pAfter's.
   */
  protected XPath findFirstExpAfter(XPath pAfter, Map<XPath, TagWithNsSpecifier> pExps, Node pNode, XPathContext pCtx) throws Exception {
    // With no pAfter the search starts at the first expression.
    boolean vAfter = pAfter == null;
    // The priority is the iteration order of pExps, so callers must pass an ordered map, e.g. a
    // LinkedHashMap.
    for (XPath vExp : pExps.keySet()) {
      if (vAfter) {
        if (matchExp(vExp, pNode, pCtx)) return vExp;
      } else if (vExp == pAfter) {
        vAfter = true;
      }
    }
    return null;
  }

}

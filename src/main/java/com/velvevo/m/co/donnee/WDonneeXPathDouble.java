package com.velvevo.m.co.donnee;

import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;

import eu.velvevo.core.dialog.IDialog;

import org.w3c.dom.Node;

/**
 * Data type "xpath-double": a text with XPath expressions between braces (as SDataTxtXpath)
 * giving a path and an XPath expression, "path#expression", or an expression alone; the value is
 * that expression evaluated on the DOM of the node at the path (from the place of the
 * definition), or on the context of the read.
 */
public class WDonneeXPathDouble extends SDataTxtXpath {

  @Override
  public String getString(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    // The braces are evaluated first, then the text is split at its first '#'. Example: "a.xml#/r"
    // evaluates /r on the DOM of a.xml.
    String vFirst = super.getString(pDialog, pOwner, pArguments).trim();
    int vHash = vFirst.indexOf('#');
    Node vContext = vHash >= 0 ? SrcFeatureCachedObjects.getDom(xFindNode(vFirst.substring(0, vHash)), true) : xContextNode(pArguments);
    // Compiled on every read, since the expression is only known once the braces are evaluated;
    // without '#', vHash + 1 is 0, the whole text.
    return xEvalXPath(xCompileXPath(vFirst.substring(vHash + 1), fResolver), pDialog, vContext).str();
  }

}

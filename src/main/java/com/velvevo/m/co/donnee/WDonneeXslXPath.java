package com.velvevo.m.co.donnee;

import eu.velvevo.core.dialog.IDialog;

import org.apache.xpath.objects.XObject;
import org.w3c.dom.Node;

/**
 * Data type "xsl-xpath": a stylesheet whose output is an XPath expression, evaluated in turn on
 * the same context (see SDataXsl and SDataXpath).
 */
public class WDonneeXslXPath extends SDataXsl {

  protected XObject xEval(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    // The stylesheet output is compiled as XPath on each read, with this data's prefixes, and
    // evaluated on the same context as the stylesheet.
    return xEvalXPath(xCompileXPath(super.getString(pDialog, pOwner, pArguments), fResolver), pDialog, xContextNode(pArguments));
  }

  @Override
  public String getString(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    return xEval(pDialog, pOwner, pArguments).str();
  }

  @Override
  public Node getNode(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    XObject vResult = xEval(pDialog, pOwner, pArguments);
    Node vNode = xFirstNode(vResult);
    // A result without a node is parsed as XML, as in SDataXpath.
    return vNode != null ? vNode : HDonneeUtils.hParseXml(vResult.str()).getDocumentElement();
  }

}

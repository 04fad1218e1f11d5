package com.velvevo.m.co.donnee;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.xml.xpath.XPath;

import org.apache.xpath.objects.XObject;
import org.w3c.dom.Node;

/**
 * Data type "xpath-dynamic": an XPath expression evaluated on each read (see DataBase for its
 * context); the value is the string of the result, its node the first node of a node-set result.
 * Example: {@code formatByteSize(2048, 'en')}.
 */
public class SDataXpath extends DataBase {

  protected XPath fXPath;

  @Override
  protected void xSetValue(String pValue, IDataResolver pResolver) throws Exception {
    super.xSetValue(pValue, pResolver);
    // Compiled once here, when the definition is read; each read only evaluates it.
    fXPath = xCompileXPath(pValue, pResolver);
  }

  /**
   * Subclasses override this to change the context; getString and getNode both go through it.
   */
  protected XObject xEval(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    return xEvalXPath(fXPath, pDialog, xContextNode(pArguments));
  }

  @Override
  public String getString(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    return xEval(pDialog, pOwner, pArguments).str();
  }

  @Override
  public Node getNode(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    XObject vResult = xEval(pDialog, pOwner, pArguments);
    Node vNode = xFirstNode(vResult);
    // A result without a node (string, number or boolean) is taken as XML text and parsed, and its
    // root element is returned.
    return vNode != null ? vNode : HDonneeUtils.hParseXml(vResult.str()).getDocumentElement();
  }

}

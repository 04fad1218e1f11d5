package com.velvevo.m.co.donnee.contextuel;

import com.velvevo.m.co.donnee.DataBase;
import com.velvevo.m.co.xpath.dom.ZXPath;

import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.dialog.IDialog;

import org.w3c.dom.Node;

/**
 * Data type "contextuel-dynamique": the definition is the key of a property of the dialog's
 * context; the value is that property when read (the text of a node, else its string; null when
 * the context has none).
 */
public class WDonneeContextuelDynamique extends DataBase {

  protected Object xGetProperty(IDialog pDialog) {
    IContext vContext = pDialog != null ? pDialog.getContext() : null;
    // The key is trimmed, so whitespace around it in the XML does not count; null without a dialog
    // or context.
    return vContext != null ? vContext.getContextProperty(fValue.trim()) : null;
  }

  @Override
  public String getString(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    Object vProperty = xGetProperty(pDialog);
    if (vProperty instanceof Node) return ZXPath.hGetNodeToString((Node) vProperty);
    return vProperty != null ? vProperty.toString() : null;
  }

  @Override
  public Node getNode(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    Object vProperty = xGetProperty(pDialog);
    // A property that is not a node is left to DataBase.
    return vProperty instanceof Node ? (Node) vProperty : super.getNode(pDialog, pOwner, pArguments);
  }

}

package com.velvevo.m.co.donnee;

import eu.velvevo.core.data.FixedData;
import eu.velvevo.core.dialog.IDialog;

import org.w3c.dom.Node;

/**
 * Data type "fixe-node": a fixed XML fragment (its definition, inline or from an href), parsed
 * once; its node is the root element of the fragment.
 */
public class WDonneeNodeFix extends FixedData {

  protected Node fNode;

  @Override
  public synchronized Node getNode(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    // Parsed on the first read and kept; synchronized so concurrent first reads parse only once. A
    // null value gives a null node on every read.
    if (fNode == null && fValue != null) fNode = HDonneeUtils.hParseXml(fValue).getDocumentElement();
    return fNode;
  }

}

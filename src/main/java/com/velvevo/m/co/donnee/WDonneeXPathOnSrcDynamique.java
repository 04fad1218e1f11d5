package com.velvevo.m.co.donnee;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;

import eu.velvevo.core.dialog.IDialog;

import org.apache.xpath.objects.XObject;

/**
 * Data type "xpathOnSrc-dynamique": an XPath expression evaluated on each read on the DOM of the
 * source node given as arguments (the source of the context).
 */
public class WDonneeXPathOnSrcDynamique extends SDataXpath {

  @Override
  protected XObject xEval(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    // The context is the DOM of the source node, never a node given in pArguments.
    return xEvalXPath(fXPath, pDialog, SrcFeatureCachedObjects.getDom(xSrc(pArguments), true));
  }

  protected static ISrcNode xSrc(Object pArguments) {
    // Any other argument, null included, fails with a message naming it.
    if (!(pArguments instanceof ISrcNode)) throw new IllegalArgumentException("A source node is expected as context, not '" + pArguments + "'.");
    return (ISrcNode) pArguments;
  }

}

package com.velvevo.m.co.donnee;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.core.dialog.IDialog;

import java.io.InputStream;

import javax.xml.transform.stream.StreamSource;

/**
 * Data type "xslOnSrc-dynamique": an XPath expression evaluated on each read on the source node
 * given as arguments (see WDonneeXPathOnSrcDynamique) gives the path of a stylesheet, relative to
 * that source; the value is the output of that stylesheet applied to the source.
 */
public class WDonneeXslOnSrcDynamique extends WDonneeXPathOnSrcDynamique {

  @Override
  public String getString(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    ISrcNode vSrc = xSrc(pArguments);
    // The XPath result is the stylesheet path, resolved relative to vSrc.
    ISrcNode vXslNode = SrcFeaturePaths.findNodeByPath(vSrc, super.getString(pDialog, pOwner, pArguments), true);
    try (InputStream vInput = vXslNode.newInputStream(true)) {
      // The stylesheet resolves its own includes from its node, while vSrc, given as arguments, is
      // the source it is applied to.
      var vXslSrc = SrcFeaturePaths.newSrcNodeResolver(vXslNode, null);
      return xTransform(xCompileXsl(new StreamSource(vInput, SrcFeaturePaths.getXmlSystemId(vXslSrc)), vXslSrc), pDialog, pOwner, vSrc);
    }
  }

}

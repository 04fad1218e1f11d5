package com.velvevo.m.co.donnee.inclusion;

import com.velvevo.m.co.donnee.SDataTxtXpath;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;

import eu.velvevo.core.dialog.IDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Node;

/**
 * Data types "inclusion-dynamique" and "inclusionText-dynamique": the definition gives, on each
 * read, the path of a node from the place of the definition (a text with XPath expressions
 * between braces, see SDataTxtXpath); the value is the content of that node, as XML (its node
 * the root element) or as text (its node a text node).
 */
public class WDonneeInclusionDynamique extends SDataTxtXpath {

  /** True to include the content as XML, false as text. */
  protected boolean fParsed;

  public WDonneeInclusionDynamique(boolean pParsed) {
    fParsed = pParsed;
  }

  protected ISrcNode xIncluded(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    // The base class evaluates the definition into a path, which is trimmed and then resolved from
    // the place of the definition.
    return xFindNode(super.getString(pDialog, pOwner, pArguments).trim());
  }

  @Override
  public String getString(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    try (InputStream vInput = xIncluded(pDialog, pOwner, pArguments).newInputStream(true)) {
      // The content is decoded as UTF-8; the stream is closed even when reading fails.
      return new String(vInput.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Override
  public Node getNode(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    // As XML, the document element of the node's DOM; as text, a text node holding what getString
    // reads.
    if (fParsed) return SrcFeatureCachedObjects.getDom(xIncluded(pDialog, pOwner, pArguments), true).getDocumentElement();
    return new DocumentImpl().createTextNode(getString(pDialog, pOwner, pArguments));
  }

}

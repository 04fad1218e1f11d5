package com.velvevo.m.co.donnee;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.ISrcAliasResolver;
import com.velvevo.src.feature.paths.ISrcNodeResolver;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.core.dialog.IDialog;

import java.io.InputStream;

import javax.xml.transform.Templates;
import javax.xml.transform.stream.StreamSource;

/**
 * Data type "xsl-dynamic": a stylesheet (inline, or the node of an href) applied on each read to
 * the context of the read (see DataBase); the value is its output as text. Its XPath expressions
 * can call the functions of the platform and read the parameters vDialog and vOwner.
 */
public class SDataXsl extends DataBase {

  protected Templates fXsl;

  @Override
  protected void xSetValue(String pValue, IDataResolver pResolver) throws Exception {
    super.xSetValue(pValue, pResolver);
    // Compiled once from the inline text; each read only runs the transformation.
    fXsl = xCompileXsl(pValue, pResolver);
  }

  /**
   * The stylesheet is read from the node itself, its encoding declaration included.
   */
  @Override
  protected void xSetValueParRef(ISrcNode pSrc, ISrcAliasResolver pAliasResolver) throws Exception {
    ISrcNodeResolver vSrc = SrcFeaturePaths.newSrcNodeResolver(pSrc, pAliasResolver);
    // The resolver is replaced by one on the referenced node, so relative paths and includes
    // resolve from that node, not from the file holding the href.
    fResolver = new DataResolver(vSrc);
    // Read as a stream, not a string, so the parser applies the node's own encoding declaration;
    // the system id lets relative references resolve.
    try (InputStream vInput = pSrc.newInputStream(true)) {
      fXsl = xCompileXsl(new StreamSource(vInput, SrcFeaturePaths.getXmlSystemId(vSrc)), vSrc);
    }
  }

  @Override
  public String getString(IDialog pDialog, Object pOwner, Object pArguments) throws Exception {
    return xTransform(fXsl, pDialog, pOwner, pArguments);
  }

}

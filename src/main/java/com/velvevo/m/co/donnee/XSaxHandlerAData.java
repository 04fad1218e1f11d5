package com.velvevo.m.co.donnee;

import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.agt.IAgtType;

import org.xml.sax.Attributes;

/**
 * Base of the handlers reading agent data nested in a definition: {@link #xStartData} reads the
 * data of the element just started (attributes type, mime, href; see {@link #parseData}).
 */
public abstract class XSaxHandlerAData extends FragmentSaxHandlerBase {

  protected IAgtType fAgtType;

  protected IDataResolver fResolver;

  public XSaxHandlerAData(IAgtType pAgtType) {
    fAgtType = pAgtType;
  }

  /**
   * Must be set before xStartData, since parseData resolves hrefs and passes the resolver on to
   * the data.
   */
  public void setResolver(IDataResolver pResolver) {
    fResolver = pResolver;
  }

  protected IAgtData xStartData(Attributes pAttributes) throws Exception {
    return parseData(this, fAgtType, fResolver, pAttributes);
  }

  /**
   * End of the element of a data: its content has been read by the data or for it.
   */
  protected void xEndData(String pUri, String pLocalName, String pQName) throws Exception {
  }

  /**
   * The data of the element pHandler has just started, created for its attribute "type" (see
   * HADonneeMgr) with its "mime". A non-empty "href" gives the node holding its definition, found
   * through pResolver; otherwise the data reads the content of the element, or the content is
   * read as a string for it.
   */
  public static IAgtData parseData(FragmentSaxHandlerBase pHandler, IAgtType pAgtType, IDataResolver pResolver, Attributes pAttributes) throws Exception {
    String vHref = pAttributes.getValue("href");
    // An empty href counts as absent: the data is then read from the content of the element.
    if (vHref != null && !vHref.isEmpty())
      return HADonneeMgr.hNewDonneeParRef(pAttributes.getValue("type"), pAttributes.getValue("mime"), pAgtType, SrcFeaturePaths.findNodeByPath(pResolver.getSrcNodeResolver(), vHref, true));
    IAgtData vData = HADonneeMgr.hNewDonnee(pAttributes.getValue("type"), pAttributes.getValue("mime"), pAgtType);
    // When the data does not read its content itself, a string handler takes over the reader for
    // the children of the element and sets the value at its end.
    if (!vData.wSetValueParSaxHandler(pAgtType, pHandler, pResolver)) new XSaxHandlerToString(vData, pAgtType, pResolver).hSetXmlReader(pHandler.getXMLReader(), false);
    return vData;
  }

}

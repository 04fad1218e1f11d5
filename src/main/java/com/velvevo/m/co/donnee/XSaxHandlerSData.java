package com.velvevo.m.co.donnee;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

import org.xml.sax.Attributes;

/**
 * Base of the handlers reading service data nested in a definition: {@link #xStartData} reads the
 * data of the element just started (attributes type, mime, href; see HSDonneeMgr.parseData).
 */
public abstract class XSaxHandlerSData extends FragmentSaxHandlerBase {

  protected Object fOwner;

  protected IDataResolver fResolver;

  /**
   * The owner is named in the error messages of the data read; the resolver gives their relative
   * paths and prefixes.
   */
  public XSaxHandlerSData(Object pOwner, IDataResolver pResolver) {
    fOwner = pOwner;
    fResolver = pResolver;
  }

  protected IServiceData xStartData(Attributes pAttributes) throws Exception {
    return HSDonneeMgr.parseData(this, fResolver, pAttributes, fOwner);
  }

  /**
   * End of the element of a data: its content has been read by the data or for it.
   */
  protected void xEndData(String pUri, String pLocalName, String pQName) throws Exception {
  }

}

package eu.velvevo.wsp.service;

import com.velvevo.m.co.donnee.HSDonneeMgr;
import com.velvevo.m.co.donnee.IServiceData;

import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Base of the loaders of the {@link SvcWspBase}: the child &lt;repository svcCode="..."/&gt; sets
 * the service of the repository.
 */
public abstract class SvcWspBaseLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Taken only when the current service is a SvcWspBase. Otherwise the element goes to the base
    // loader.
    if (pLocalName == "repository" && fCurrentService instanceof SvcWspBase) {
      ((SvcWspBase) fCurrentService).setCodeServiceRepos(pAttributes.getValue("svcCode"));
      // Returning here keeps the base loader from seeing the element.
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }

  /** The data declared by the element just started (attributes type, mime, href, see HSDonneeMgr). */
  protected IServiceData xNewData(Attributes pAttributes) throws Exception {
    // The data is declared for the current service, with this loader and its resolver as context.
    return HSDonneeMgr.parseData(this, fDataResolver, pAttributes, fCurrentService);
  }
}

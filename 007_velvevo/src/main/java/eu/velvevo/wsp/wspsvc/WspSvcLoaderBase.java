/*
 * Base SAX handler for loading a workspace service from an XML fragment: a subclass creates fSvc
 * while parsing, and getLoadedObject hands that instance back once parsing ends. The data resolver
 * is stored here so subclasses can pass it to nested loaders.
 */
package eu.velvevo.wsp.wspsvc;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;

import org.xml.sax.Attributes;

public abstract class WspSvcLoaderBase extends FragmentSaxHandlerBase implements IObjectLoader<IWspService.IWspServiceInternal> {

  /**
   * Stays null until a subclass creates the service, and getLoadedObject then returns null.
   */
  protected WspSvcBase fSvc;

  protected IDataResolver fDataResolver;

  @Override
  public IWspService.IWspServiceInternal getLoadedObject() {
    return fSvc;
  }

  public void setDataResolver(IDataResolver pDataResolver) {
    fDataResolver = pDataResolver;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Aucune structuration sur les services
    return false;
  }

}

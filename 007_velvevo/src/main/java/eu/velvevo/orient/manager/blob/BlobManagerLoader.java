/*
 * SAX loader for a blob manager element, whose result is the manager returned by getLoadedObject.
 * The root element obtains the driver's "blobManager" manager, creating it or replacing it so that
 * its class matches the permissive attribute. Child elements then attach a blob provider,
 * listeners and init properties to that manager. Provider and listener elements are parsed by
 * sub-loaders whose class is named in their type attribute.
 */
package eu.velvevo.orient.manager.blob;

import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.orient.init.ManagerLoaderBase;
import eu.velvevo.orient.manager.blob.impl.BlobStMgr;
import eu.velvevo.orient.manager.blob.impl.BlobStMgrPermissive;
import eu.velvevo.orient.manager.blob.impl.IBlobStMgrListener;
import eu.velvevo.orient.manager.blob.provider.IBlobProvider;

import org.xml.sax.Attributes;

public class BlobManagerLoader extends ManagerLoaderBase implements IObjectLoader<BlobStMgr> {

  /**
   * Manager that the child elements configure; it stays null until the root element is seen.
   */
  protected BlobStMgr fBlobMgr;

  @Override
  public BlobStMgr getLoadedObject() {
    return fBlobMgr;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(isRootElt()) {
      fBlobMgr = fDbDriver.getManager("blobManager");
      boolean vPermissive = Options.isTrue(pAttributes.getValue("permissive"));
      if(fBlobMgr == null) {
        fBlobMgr = vPermissive ? new BlobStMgrPermissive(fDbDriver) : new BlobStMgr(fDbDriver);
        fDbDriver.addManager(fBlobMgr);
      } else if(vPermissive && fBlobMgr.getClass() == BlobStMgr.class) {
        fBlobMgr = new BlobStMgrPermissive(fDbDriver);
        fDbDriver.addManager(fBlobMgr);
      } else if(!vPermissive && fBlobMgr.getClass() == BlobStMgrPermissive.class) {
        fBlobMgr = new BlobStMgr(fDbDriver);
        fDbDriver.addManager(fBlobMgr);
      }
    } else if(pLocalName == "blobProvider") {
      String vType = pAttributes.getValue("type");
      Class<?> vClass = Class.forName(vType);
      // The type class needs a public no-arg constructor and must load an IBlobProvider. Its
      // loaded object is read right after initialisation for this element.
      IObjectLoader<IBlobProvider> vSubLoader = (IObjectLoader<IBlobProvider>) vClass.newInstance();
      vSubLoader.setContext(fContext);
      vSubLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
      fBlobMgr.setProvider(vSubLoader.getLoadedObject());
    } else if(pLocalName == "listener") {
      String vType = pAttributes.getValue("type");
      Class<?> vClass = Class.forName(vType);
      IObjectLoader<IBlobStMgrListener> vSubLoader = (IObjectLoader<IBlobStMgrListener>) vClass.newInstance();
      vSubLoader.setContext(fContext);
      vSubLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
      // Each listener element adds one listener to the manager.
      fBlobMgr.addBlobListener(vSubLoader.getLoadedObject());
    } else if(pLocalName == "initProperty") {
      setInitProperty(pAttributes);
    } else {
      return false;
    }
    return true;
  }
}

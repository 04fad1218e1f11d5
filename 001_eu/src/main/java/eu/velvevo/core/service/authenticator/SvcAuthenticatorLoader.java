/*
 * SAX handler that builds an SvcAuthenticator from its XML definition. The root element creates
 * the service and declares it in the universe under its code attribute. Each authScheme element
 * names, in type, a loader class that is instantiated reflectively, given the context and handed
 * the element; the object it loads is added to the service. Every other element goes to the base
 * loader.
 */
package eu.velvevo.core.service.authenticator;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.net.auth.IAuthScheme;
import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

public class SvcAuthenticatorLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      
      // Creation
      try {
        fCurrentService = new SvcAuthenticator();
        fCurrentService.declareInUniverse(fUniverse, vCode);
      } catch (Exception e) {
        // A creation failure is logged with the code and source URI instead of being thrown, so
        // parsing goes on.
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode().getSrcUri());
      }

    } else if (pLocalName == "authScheme") {
      String vType = pAttributes.getValue("type");
      // type must name a class with a no-argument constructor implementing IObjectLoader;
      // otherwise reflection or the cast throws out of xStartElement.
      Class vClass = ClassLoading.forName(vType);
      IObjectLoader<IAuthScheme> vSubLoader = (IObjectLoader<IAuthScheme>) vClass.getDeclaredConstructor().newInstance();
      vSubLoader.setContext(fContext);
      vSubLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
      // The loaded object is read right after the sub-loader is set up for this element.
      IAuthScheme vAuthScheme = (IAuthScheme)vSubLoader.getLoadedObject();
      // Relies on the root element having created the service first.
      SvcAuthenticator vSvcAuth = (SvcAuthenticator)fCurrentService;
      vSvcAuth.addAuthScheme(vAuthScheme);
    }
    else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }

    return vResult;
  }
}

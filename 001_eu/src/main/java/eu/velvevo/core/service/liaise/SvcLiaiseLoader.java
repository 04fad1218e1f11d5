/*
 * Builds or completes a SvcLiaise from XML. The root element reuses a service already declared
 * under its code, or declares a new one, and sets the websocket frame code. Community and msg
 * children are instantiated, given their attributes through initFromXml and registered on that
 * service, so they must follow the root. Other elements go to the base loader.
 */
package eu.velvevo.core.service.liaise;

import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

public class SvcLiaiseLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(isRootElt()) {
      String vCode = pAttributes.getValue("code");
      IService vSvc = fUniverse.getService(vCode);
      if(vSvc != null) {
        // Fails rather than replace a service of another type declared under the same code.
        if(!(vSvc instanceof SvcLiaise)) throw new ScException("Svc already declared with incompatible type : " + vSvc); 
        fCurrentService = (SvcLiaise) vSvc;
      } else {
        fCurrentService = new SvcLiaise();
        fCurrentService.declareInUniverse(fUniverse, vCode);
      }
      
      String vWs = pAttributes.getValue("wsExecFrame");
      if(vWs != null) ((SvcLiaise) fCurrentService).setWsExecFrameCd(vWs);
      
    } else if(pLocalName == "community") {
      String vClass = pAttributes.getValue("class");
      // The class attribute is required; the class is loaded by name and needs a no-argument
      // constructor.
      IClientCommunity vCommunity = (IClientCommunity)  ClassLoading.forName(vClass).getDeclaredConstructor().newInstance();
      // Only communities that implement ILiaiseInit read attributes or nested elements.
      if(vCommunity instanceof SvcLiaise.ILiaiseInit) {
        IFragmentSaxHandler vSubLoader = ((SvcLiaise.ILiaiseInit) vCommunity).initFromXml((SvcLiaise) fCurrentService, fDataResolver, fContext, pAttributes);
        if(vSubLoader != null) {
          vSubLoader.initSaxHandlerForChildren(fXMLReader);
        }
      }
  
      ((SvcLiaise) fCurrentService).addCommunity(pAttributes.getValue("code"), vCommunity);
    } else if(pLocalName == "msg") {
      String vClass = pAttributes.getValue("class");
      // Without a class attribute a plain LiaiseMsgConfig is used; a named class must extend it.
      LiaiseMsgConfig vConfig = vClass != null ? (LiaiseMsgConfig)  ClassLoading.forName(vClass).getDeclaredConstructor().newInstance() : new LiaiseMsgConfig();
      IFragmentSaxHandler vSubLoader = vConfig.initFromXml((SvcLiaise) fCurrentService, fDataResolver, fContext, pAttributes);
      if(vSubLoader != null) {
        vSubLoader.initSaxHandlerForChildren(fXMLReader);
      }
      ((SvcLiaise) fCurrentService).addMsgConfig(vConfig);
    } else {
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return true;
  }
  

}

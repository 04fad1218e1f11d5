/*
 * Builds an AuthWsTempToken from XML: the root element creates it with the code from its
 * "tokenSvcCode" attribute, and a nested "subAuthConnector" element is handed to another loader
 * whose result becomes the sub connector.
 */
package eu.velvevo.core.execframe.websocket;

import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.core.execframe.ExecFrameSubLoaderBase;

import org.xml.sax.Attributes;

public class AuthWsTempTokenLoader extends ExecFrameSubLoaderBase<IAuthConnectorWebSocket> {

  protected AuthWsTempToken fAuth;

  @Override
  public IAuthConnectorWebSocket getLoadedObject() {
    return fAuth;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      fAuth = new AuthWsTempToken();
      fAuth.setTokenSvcCd(pAttributes.getValue("tokenSvcCode"));
    } else if (pLocalName == "subAuthConnector") {
      String vType = pAttributes.getValue("type");
      // The "type" attribute names a loader class with a no-argument constructor; it gets this
      // loader's exec frame, context and XML reader to parse the nested element, which must follow
      // the root that created fAuth.
      Class vClass = ClassLoading.forName(vType);
      ExecFrameSubLoaderBase<IAuthConnectorWebSocket> vSaxHandler = (ExecFrameSubLoaderBase<IAuthConnectorWebSocket>) vClass.getDeclaredConstructor().newInstance();
      vSaxHandler.setExecFrame(fExecFrame);
      vSaxHandler.setContext(fContext);
      vSaxHandler.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
      fAuth.setSubAuthConnector(vSaxHandler.getLoadedObject());
    } else {
      return false;
    }
    return true;
  }
}

/*
 * Builds an AuthMethodBasic from an XML fragment. The root element creates it from its code
 * attribute, and authPolicy sets the lockout limits. Any other child is passed to the provider's
 * initFromXml, with system properties replaced in its attributes.
 */
package eu.velvevo.userodb.authmethod.basic;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.userodb.authmethod.IAuthMethod;

import org.xml.sax.Attributes;

public class AuthMethodBasicLoader extends FragmentSaxHandlerBase implements IObjectLoader<IAuthMethod> {

  protected AuthMethodBasic fAuthMethod = null;
  
  @Override
  public AuthMethodBasic getLoadedObject() {
    return fAuthMethod;
  }
  
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // The root is handled first, and the later branches rely on fAuthMethod already existing.
    if (isRootElt()) {
      fAuthMethod = new AuthMethodBasic(pAttributes.getValue("code"));
    } else if (pLocalName != "authPolicy") {
      // The provider's result is returned as the handler's own.
      return fAuthMethod.getProvider().initFromXml(pUri, pLocalName, pQName, replaceSystemPropsInAttributes(pAttributes));
    } else {
      fAuthMethod.setMaxAttempts(ObjectConverter.getInt(pAttributes.getValue("maxAttempts")));
      // For example, offFor="15" gives 900000 ms.
      fAuthMethod.setDisablingDelay(ObjectConverter.getLong(pAttributes.getValue("offFor"))*60000); // offFor is given in minutes
    }
    return true;
  }

}

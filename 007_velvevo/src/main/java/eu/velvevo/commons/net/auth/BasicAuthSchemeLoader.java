/*
 * Builds a Basic auth scheme from the root element's account and password attributes, with system
 * properties substituted.
 */
package eu.velvevo.commons.net.auth;

import org.xml.sax.Attributes;

public class BasicAuthSchemeLoader extends AuthSchemeLoaderBase {
  
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Only the root element is handled here; nested elements return false.
    if(isRootElt()) {
      fAuth = new BasicAuthScheme(
          replaceSystemProps(pAttributes.getValue("account")),
          replaceSystemProps(pAttributes.getValue("password"))
          );
      xSetFilter(pAttributes);
      return true;
    }
    return false;
  }
}

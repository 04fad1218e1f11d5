/*
 * Builds a JRE-authenticator scheme from the root element's account and password attributes, with
 * system properties substituted, then attaches the URL filter.
 */
package eu.velvevo.commons.net.auth;

import org.xml.sax.Attributes;

public class JreAuthSchemeLoader extends AuthSchemeLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      fAuth = new JreAuthScheme(
          replaceSystemProps(pAttributes.getValue("account")),
          replaceSystemProps(pAttributes.getValue("password")));
      xSetFilter(pAttributes);
      return true;
    }
    return false;
  }
}

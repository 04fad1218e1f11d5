/*
 * Builds a cookie auth scheme from the root element's cookie attribute, with system properties
 * substituted, then attaches the URL filter.
 */
package eu.velvevo.commons.net.auth;

import org.xml.sax.Attributes;

public class CookieAuthSchemeLoader extends AuthSchemeLoaderBase {  
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(isRootElt()) {
      fAuth = new CookieAuthScheme(replaceSystemProps(pAttributes.getValue("cookie")));
      xSetFilter(pAttributes);
      return true;
    }
    return false;
  }
}

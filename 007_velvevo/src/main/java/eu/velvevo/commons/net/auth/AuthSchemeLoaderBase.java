/*
 * Base for SAX loaders that build one auth scheme from an XML element and return it through
 * getLoadedObject.
 */
package eu.velvevo.commons.net.auth;

import eu.velvevo.commons.util.net.UrlPredicates;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;

import org.xml.sax.Attributes;

public abstract class AuthSchemeLoaderBase extends FragmentSaxHandlerBase implements IObjectLoader<IAuthScheme> {
  public static final String  TAG_AUTHSCHEME   = "authScheme";
  
  protected AuthSchemeBase fAuth = null;
  
  @Override
  public IAuthScheme getLoadedObject() {
    return fAuth;
  }
  
  /**
   * A subclass must assign fAuth before calling this, since the parsed URL filter is attached to
   * it.
   */
  protected void xSetFilter(Attributes pAttributes) throws Exception {
    fAuth.setPredicate(UrlPredicates.parseUrlFilter(pAttributes, getInitProperties()));
  }

}

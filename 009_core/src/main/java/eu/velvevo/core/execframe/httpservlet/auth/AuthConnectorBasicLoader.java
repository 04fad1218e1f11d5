/*
 * Builds the Basic auth connector from its root XML element's realm, WWW-Authenticate and
 * anonymousUserAllowed attributes. Child elements are declined by returning false.
 */
package eu.velvevo.core.execframe.httpservlet.auth;

import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.execframe.ExecFrameSubLoaderBase;
import eu.velvevo.core.execframe.httpservlet.IAuthConnector;

import org.xml.sax.Attributes;

public class AuthConnectorBasicLoader extends ExecFrameSubLoaderBase<IAuthConnector>{
  
  protected AuthConnectorBasic fAuth = null;
  
  @Override
  public IAuthConnector getLoadedObject(){
    return fAuth;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(isRootElt()){
      fAuth = new AuthConnectorBasic();
      // An absent realm attribute passes null, which leaves the realm to be derived for each
      // request.
      fAuth.setFixedRealm(pAttributes.getValue("realm"));
      fAuth.setWwwAuthenticate(Options.isTrue(pAttributes.getValue("WWW-Authenticate")));
      fAuth.setAnonymousUserAllowed(Options.isTrue(pAttributes.getValue("anonymousUserAllowed")));
    }else{
      return false;
    }
    return true;
  }
  
}

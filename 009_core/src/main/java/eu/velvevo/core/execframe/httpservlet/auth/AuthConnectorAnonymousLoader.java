/*
 * Loads the anonymous auth connector from its XML element. The root element creates the connector
 * for the current exec frame, and any child element is declined by returning false.
 */
package eu.velvevo.core.execframe.httpservlet.auth;

import eu.velvevo.core.execframe.ExecFrameSubLoaderBase;
import eu.velvevo.core.execframe.httpservlet.IAuthConnector;

import org.xml.sax.Attributes;

public class AuthConnectorAnonymousLoader extends ExecFrameSubLoaderBase<IAuthConnector>{
  
  protected AuthConnectorAnonymous fAuth = null;
  
  @Override
  public IAuthConnector getLoadedObject(){
    return fAuth;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(isRootElt()){
      fAuth = new AuthConnectorAnonymous(fExecFrame);
    }else{
      return false;
    }
    return true;
  }
  
}

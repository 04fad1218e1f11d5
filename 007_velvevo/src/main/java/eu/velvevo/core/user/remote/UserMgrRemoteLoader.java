package eu.velvevo.core.user.remote;

import com.velvevo.src.system.ISrcSystemLoader;

import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.UserMgrAnonymous;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.core.universe.UserMgrLoaderBase;

import org.xml.sax.Attributes;

/**
 * <div>The configuration is given by the node UserMgr.
 * <br/>Samples :
 * <ul>
 * <li>&lt;userMgr type="eu.velvevo.core.user.remote.UserMgrRemoteLoader" &gt; </li>
 * <li>  &lt;remoteUserBasicAuthProvider ...&gt; </li>
 * <br/>&nbsp;&lt;remote ...>
 * <br/>&nbsp;&lt;userPropsReader type="eu.velvevo.remote.SampleUserPropsReader" />   
 * <br/>&nbsp;&lt;transformAccount pattern="(.*)" replaceBy="web_$1"/>
 * <br/>&nbsp;&lt;refreshInterval second="600"/>
 * <br/>&nbsp;&lt;userSessionTimeOut second="600"/>
 * <br/>&lt;/&nbsp;remoteUserBasicAuthProvider&gt;
 * <li>  &nbsp;&lt;anonymousUser account="" />&nbsp;
 * <li>&lt;/&nbsp;userMgr&gt;</li>
 * </ul>
 */
public class UserMgrRemoteLoader extends UserMgrLoaderBase {

  /**
   * Our userMgr.
   */
  protected UserMgrRemote fCurrentUserMgr = null;

  protected ISrcSystemLoader fSrcSystemLoader;

  @Override
  public IUserMgr getLoadedObject() {
    return fCurrentUserMgr;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // The root element creates the manager. Every child below relies on it existing.
    if (isRootElt()) {
      // Création du gestionnaire
      fCurrentUserMgr = new UserMgrRemote(fUniverse);
      return true;
    } else {
      // The provider element must come before its configuration children, because those are passed
      // to getProvider().
      if (pLocalName == "remoteUserBasicAuthProvider") {
        fCurrentUserMgr.setProvider(new RemoteUserBasicAuthProvider());
      } else if (pLocalName == "anonymousUser") {
        // grantedRoles is optional and is parsed into a list by ObjectConverter.
        UserMgrAnonymous vUser = new UserMgrAnonymous(pAttributes.getValue("account"), false);
        vUser.setRoles(ObjectConverter.getStringList(pAttributes.getValue("grantedRoles")));
        fCurrentUserMgr.setAnonymousUser(vUser);
      } else {
        // The provider's return value reports whether it recognised the element.
        return fCurrentUserMgr.getProvider().initFromXml(pUri, pLocalName, pQName, pAttributes);
      }
    }
    return true;
  }
}

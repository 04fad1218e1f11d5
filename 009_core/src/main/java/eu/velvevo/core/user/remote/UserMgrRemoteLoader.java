/*
 * Builds a UserMgrRemote from XML elements. The root element creates the manager, the provider
 * element instantiates the provider (RemoteUserBasicAuthProvider unless a class is named), and
 * further elements set the anonymous user or the user class. Any other element is forwarded to the
 * provider, so the root and provider elements must come before those elements.
 */
package eu.velvevo.core.user.remote;

import com.velvevo.src.system.ISrcSystemLoader;

import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.UserMgrAnonymous;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.core.universe.UserMgrLoaderBase;

import org.xml.sax.Attributes;

public class UserMgrRemoteLoader extends UserMgrLoaderBase {

  protected UserMgrRemote fCurrentUserMgr = null;
  protected ISrcSystemLoader  fSrcSystemLoader;

  @Override
  public IUserMgr getLoadedObject() {
    return fCurrentUserMgr;
  }

  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(isRootElt()) {
      fCurrentUserMgr = new UserMgrRemote(fUniverse);
    } else if(pLocalName == "remoteUserProvider" || pLocalName == "remoteUserBasicAuthProvider") {
      Class<? extends RemoteUserProvider<?>> vRemoteUserProvClass = RemoteUserBasicAuthProvider.class;
      String vClass = pAttributes.getValue("class");
      if(vClass != null) {
        vRemoteUserProvClass = ClassLoading.forName(vClass);
      }
      RemoteUserProvider<?> vInst = vRemoteUserProvClass.getDeclaredConstructor().newInstance();
      // init runs before setProvider, so a provider can register universe listeners, such as the
      // LDAP strongbox hook, while it is still being configured.
      vInst.init(fCurrentUserMgr, fUniverse);
      fCurrentUserMgr.setProvider(vInst);
    } else if(pLocalName == "anonymousUser") {
      UserMgrAnonymous vUser = new UserMgrAnonymous(pAttributes.getValue("account"), false, fCurrentUserMgr.getUniverse().getUniverseCode());
      vUser.setRoles(ObjectConverter.getStringList(pAttributes.getValue("grantedRoles")));
      fCurrentUserMgr.setAnonymousUser(vUser);
    } else if(pLocalName == "remoteUser") {
      fCurrentUserMgr.setUserClass(ClassLoading.forName(pAttributes.getValue("class")));
    } else {
      // System properties in the attributes are substituted first, and the provider's false result
      // marks the element as unrecognised.
      return fCurrentUserMgr.getProvider().initFromXml(pUri, pLocalName, pQName, replaceSystemPropsInAttributes(pAttributes));
    }
    return true;
  }

}

/*
 * Builds a UserMgrProxy from XML start-element callbacks. The root element creates the proxy, a
 * siblingUniverse element sets the code of the target universe, and an anonymousUser element
 * defines the local anonymous user.
 */
package eu.velvevo.core.user.proxy;

import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.UserMgrAnonymous;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.core.universe.UserMgrLoaderBase;

import org.xml.sax.Attributes;

/**
 * Loader d'un {@link UserMgrProxy}
 */
public class UserMgrProxyLoader extends UserMgrLoaderBase {

  protected UserMgrProxy fCurrentUserMgr = null;

  @Override
  public IUserMgr getLoadedObject() {
    return fCurrentUserMgr;
  }

  protected boolean xStartElement(String p_uri, String p_localName, String p_qName, Attributes p_attributes) throws Exception {
    // The root element must come first, since the other branches call methods on the proxy it
    // creates.
    if (isRootElt()) {
      fCurrentUserMgr = new UserMgrProxy(fUniverse);
    } else if (p_localName == "siblingUniverse") {
      fCurrentUserMgr.setSiblingUniverseCd(p_attributes.getValue("code"));
    } else if (p_localName == "anonymousUser") {
      UserMgrAnonymous vUser = new UserMgrAnonymous(p_attributes.getValue("account"), false, fCurrentUserMgr.getUniverse().getUniverseCode());
      // ObjectConverter splits the grantedRoles attribute into a list of role names.
      vUser.setRoles(ObjectConverter.getStringList(p_attributes.getValue("grantedRoles")));
      fCurrentUserMgr.setAnonymousUser(vUser);
    }
    return true;
  }

}

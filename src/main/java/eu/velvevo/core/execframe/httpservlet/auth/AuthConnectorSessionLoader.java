package eu.velvevo.core.execframe.httpservlet.auth;

import org.xml.sax.Attributes;

/**
 * Loader of an {@link AuthConnectorSession}: the attributes and children of
 * {@link AuthConnectorAbstractLoader} (a sessionCookie is needed) and sessionMgrSvcCode, the code of
 * the session service (an ISessionMgrHandler, e.g. SvcSessionLocal).
 *
 * <pre>
 * &lt;authConnector type="eu.velvevo.core.execframe.httpservlet.auth.AuthConnectorSessionLoader" sessionMgrSvcCode="session"&gt;
 *   &lt;sessionCookie name="scSession"/&gt;
 * &lt;/authConnector&gt;
 * </pre>
 */
public class AuthConnectorSessionLoader extends AuthConnectorAbstractLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // fAuth must be set before super.xStartElement runs on the same root element, since the common
    // attributes are read there.
    if (isRootElt()) {
      AuthConnectorSession vAuth = new AuthConnectorSession();
      // Goes through replaceSystemProps, unlike userMgrSvcCd in AuthConnectorAutoAuthLoader.
      vAuth.setSessionMgrSvcCode(replaceSystemProps(pAttributes.getValue("sessionMgrSvcCode")));
      fAuth = vAuth;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }
}

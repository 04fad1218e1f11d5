package eu.velvevo.core.execframe.httpservlet.auth;

import org.xml.sax.Attributes;

/**
 * Loader of an {@link AuthConnectorAutoAuth}: the attributes and children of
 * {@link AuthConnectorAbstractLoader} (its cookies come from its subAuthConnector, which it needs),
 * and userMgrSvcCd, the code of an IUserMgrHandler service whose users are checked (default: the
 * user manager of the universe).
 *
 * <pre>
 * &lt;authConnector type="eu.velvevo.core.execframe.httpservlet.auth.AuthConnectorAutoAuthLoader"&gt;
 *   &lt;subAuthConnector type="eu.velvevo.core.execframe.httpservlet.auth.AuthConnectorTokenLoader"&gt;...
 * </pre>
 */
public class AuthConnectorAutoAuthLoader extends AuthConnectorAbstractLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // fAuth must be set before super.xStartElement runs on the same root element, since the common
    // attributes are read there.
    if (isRootElt()) {
      AuthConnectorAutoAuth vAuth = new AuthConnectorAutoAuth();
      // Null when the attribute is absent: the user manager of the universe is used.
      vAuth.setUserMgrSvcCd(pAttributes.getValue("userMgrSvcCd"));
      fAuth = vAuth;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }
}

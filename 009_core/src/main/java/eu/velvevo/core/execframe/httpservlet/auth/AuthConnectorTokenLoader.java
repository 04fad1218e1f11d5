/*
 * Handles the root configuration element of a token auth connector. It creates an
 * AuthConnectorToken, applies its cipherSvcCode and tokenInParam attributes, and then lets the
 * parent loader process the same element.
 */
package eu.velvevo.core.execframe.httpservlet.auth;

import org.xml.sax.Attributes;

  /**
   * Loader d'une balise xml de configuration d'un AuthConnectorToken
   */
  public class AuthConnectorTokenLoader extends AuthConnectorAbstractLoader {
    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      if(isRootElt()) {
        // A missing attribute gives null: null cipherSvcCode keeps the "cipher" default, and null
        // tokenInParam turns off reading the token from a parameter.
        fAuth = new AuthConnectorToken();
        // Set attributes
        ((AuthConnectorToken)fAuth).setCipherSvcCode(pAttributes.getValue("cipherSvcCode"));
        ((AuthConnectorToken)fAuth).setTokenInParam(pAttributes.getValue("tokenInParam"));
      }
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
  }

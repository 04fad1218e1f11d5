/*
 * Builds an AuthConnectorToken when the root element starts, stores it in fAuth and hands it the
 * cipherSvcCode attribute, then lets the base loader process the same element.
 */
package eu.velvevo.core.execframe.httpservlet.auth;

import org.xml.sax.Attributes;

/**
 * Loader du {@link AuthConnectorToken}
 */
public class AuthConnectorTokenLoader extends AuthConnectorAbstractLoader{
	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		// A missing cipherSvcCode attribute gives null, which setCipherSvcCode ignores, so the
		// default "cipher" code stays.
		if (isRootElt()) {
			((AuthConnectorToken) (fAuth = new AuthConnectorToken())).setCipherSvcCode(pAttributes.getValue("cipherSvcCode"));
		}
		return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
	}
}

/*
 * Extends the API loader with excludeSvc elements, whose svcCode is added to the connector's
 * excluded set, and makes newConnector build an HttpRequestConnectorWeb.
 */
package eu.velvevo.core.execframe.httpservlet.reqconn;

import org.xml.sax.Attributes;

// Classe utilisée au moment de l'init du HttpRequestConnector
@SuppressWarnings("resource")
public class HttpRequestConnectorWebLoader extends HttpRequestConnectorApiLoader {


	public HttpRequestConnectorWebLoader() {
	}

	public HttpRequestConnectorWebLoader(HttpRequestConnectorWeb pConnector) {
		super(pConnector);
	}

	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		// The cast holds when fConnector came from newConnector here or from the web constructor.
		if (pLocalName == "excludeSvc") {
			((HttpRequestConnectorWeb)fConnector).addExcludeSvc(pAttributes.getValue("svcCode"));
			return true;
		} 
		// All other elements follow the API loader's handling.
		return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
	}

	@Override
	protected HttpRequestConnectorWeb newConnector() {
		return new HttpRequestConnectorWeb();
	}
}

/*
 * Fills an HttpRequestConnectorApi from SAX start-element events. A requestConnector element
 * creates the connector, and each svcConnector element selects or creates that service's entry.
 * Nested readerRequest and senderResult elements instantiate, by class name, the reader and sender
 * stored on that entry. fCurrentSvcConnector carries the selected entry between events, so these
 * two elements apply to the last svcConnector seen and are not handled before any. Subclasses
 * change the connector type through newConnector.
 */
package eu.velvevo.core.execframe.httpservlet.reqconn;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.execframe.ExecFrameSubLoaderBase;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet;
import eu.velvevo.core.execframe.httpservlet.IHttpRequestConnector;
import eu.velvevo.core.execframe.httpservlet.IReaderHttpRequest;
import eu.velvevo.core.execframe.httpservlet.ISenderHttpResponse;

import org.xml.sax.Attributes;

// Classe utilisée au moment de l'init du HttpRequestConnector
public class HttpRequestConnectorApiLoader extends ExecFrameSubLoaderBase<IHttpRequestConnector> {

	protected HttpRequestConnectorApi fConnector = null;
	protected HttpRequestConnectorApi.SvcConnector fCurrentSvcConnector = null;
	
	@Override
	public IHttpRequestConnector getLoadedObject() {
		return fConnector;
	}

	public HttpRequestConnectorApiLoader() {
	}

	/**
	 * A later requestConnector element still replaces this connector with a fresh one from
	 * newConnector.
	 */
	public HttpRequestConnectorApiLoader(HttpRequestConnectorApi pConnector) {
		fConnector = pConnector;
	}

	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		if (pLocalName == "requestConnector") {
			fConnector = newConnector();
			fConnector.setExecFrame((IExecFrameHttpServlet) fExecFrame);
		} else if (pLocalName == "svcConnector") {
			String vCode = pAttributes.getValue("svcCode");
			// Existing entries are reused, so repeated svcConnector elements with one svcCode
			// configure one entry, and a later reader or sender replaces the earlier one.
			fCurrentSvcConnector = fConnector.getOrCreateSvcConnector(vCode);
		} else if (pLocalName == "readerRequest" && fCurrentSvcConnector != null) {
			String vType = pAttributes.getValue("type");
			try {
				// Needs an accessible no-argument constructor; a failed load or cast is rethrown
				// with the service code and type added.
				fCurrentSvcConnector.fReader = (IReaderHttpRequest) Class.forName(vType).newInstance();
			} catch (Exception e) {
				throw (Exception) LogMgr.addMessage(e, "Init readerRequest for service '%s' and type '%s' failed.", fCurrentSvcConnector.fSvcCode, vType);
			}
		} else if (pLocalName == "senderResult" && fCurrentSvcConnector != null) {
			String vType = pAttributes.getValue("type");
			try {
				fCurrentSvcConnector.fSender = (ISenderHttpResponse) Class.forName(vType).newInstance();
			} catch (Exception e) {
				throw (Exception) LogMgr.addMessage(e, "Init senderRequest for service '%s' and type '%s' failed.", fCurrentSvcConnector.fSvcCode, vType);
			}
		} else
			return false;
		// True marks the element as consumed, and unknown elements return false above.
		return true;
	}

	protected HttpRequestConnectorApi newConnector() {
		return new HttpRequestConnectorApi();
	}
}

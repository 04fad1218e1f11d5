/*
 * Loads the XML configuration of an HttpRequestConnectorApi through SAX callbacks. A svcConnector
 * element selects, or creates, the per-service connector for its svcCode. The readerRequest and
 * senderResult elements that follow instantiate their type class by reflection into that
 * connector's reader and sender. All other elements go to the base loader.
 */
package eu.velvevo.core.execframe.httpservlet.reqconn;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.execframe.httpservlet.HttpRequestConnectorBaseLoader;
import eu.velvevo.core.execframe.httpservlet.IReaderHttpRequest;
import eu.velvevo.core.execframe.httpservlet.ISenderHttpResponse;

import org.xml.sax.Attributes;

/**
 * Loader XML pour HttpRequestConnectorApi
 */
public class HttpRequestConnectorApiLoader extends HttpRequestConnectorBaseLoader {
	/**
	 * Last svcConnector seen; before the first one, readerRequest and senderResult fall through to
	 * the base loader.
	 */
	protected HttpRequestConnectorApi.SvcConnector fCurrentSvcConnector = null;
	

	public HttpRequestConnectorApiLoader() {
	}
	public HttpRequestConnectorApiLoader(HttpRequestConnectorApi pConnector) {
		super(pConnector);
	}
	
	@Override
	@SuppressWarnings("null")
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		// == compares String identity, so an element matches only when the parser passes the same
		// instance as the literal.
		if(pLocalName=="svcConnector") {
			String vCode = pAttributes.getValue("svcCode");
			fCurrentSvcConnector = getConnector().getOrCreateSvcConnector(vCode);
		} else if((pLocalName=="readerRequest") && (fCurrentSvcConnector!=null)) {
			String vType = pAttributes.getValue("type");
			try {
				// The type must name a class with a public no-argument constructor implementing
				// the interface; any failure is rethrown with the service code and type added.
				fCurrentSvcConnector.fReader = (IReaderHttpRequest)Class.forName(vType).newInstance();
			} catch (Exception e) {
				throw LogMgr.addMessage(e, "Init readerRequest for service '%s' and type '%s' failed.", fCurrentSvcConnector.fSvcCode,vType);
			}
		} else if((pLocalName=="senderResult") && (fCurrentSvcConnector!=null)) {
			String vType = pAttributes.getValue("type");
			try {
				fCurrentSvcConnector.fSender = (ISenderHttpResponse)Class.forName(vType).newInstance();
			} catch (Exception e) {
				throw LogMgr.addMessage(e, "Init senderRequest for service '%s' and type '%s' failed.", fCurrentSvcConnector.fSvcCode,vType);
			}
		} else return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
		// true tells the base loader the element was handled here.
		return true;
	}
	@Override
	protected HttpRequestConnectorApi newConnector() {
		return new HttpRequestConnectorApi();
	}
	protected HttpRequestConnectorApi getConnector() {
		// The cast holds for connectors made by newConnector or passed to the constructor.
		return (HttpRequestConnectorApi)fConnector;
	}
}

/*
 * Loads connector settings from configuration: after the base loader handles each start element,
 * the requestConnector element's codeServiceRepos attribute is copied into the connector's client
 * manager, where Client later reads it to look up the repository service; newConnector supplies
 * the concrete connector.
 */
package eu.velvevo.wsp.execframe;

import eu.velvevo.core.execframe.httpservlet.reqconn.HttpRequestConnectorWebLoader;

import org.xml.sax.Attributes;

public class HttpRequestConnectorUiMozLoader extends HttpRequestConnectorWebLoader {

  public HttpRequestConnectorUiMozLoader() {
  }

  public HttpRequestConnectorUiMozLoader(HttpRequestConnectorUiMoz pConnector) {
    super(pConnector);
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    if (pLocalName == "requestConnector") {
      String vCodeServiceRepos = pAttributes.getValue("codeServiceRepos");
      // A missing or empty attribute keeps the client manager's current code, which starts as
      // "repos".
      if (vCodeServiceRepos != null && vCodeServiceRepos.length() > 0) {
        ((HttpRequestConnectorUiMoz)fConnector).fClientMgr.fCodeServiceRepos = vCodeServiceRepos;
      }
    }
    return true;
  }

  @Override
  protected HttpRequestConnectorUiMoz newConnector() {
    return new HttpRequestConnectorUiMoz();
  }
}

/*
 * Builds a SvcHttpClient from its XML configuration while parsing. The root element creates the
 * service and declares it under its code attribute. Each httpClient element starts a new URI
 * filter and client builder, and a nested jreAuth, basicAuth or safeAuth element adjusts the
 * builder or picks the provider type. When httpClient ends, the chosen provider, or a plain
 * HttpAccess, is added to the service. Auth elements must therefore sit inside an httpClient
 * element, and other elements go to the base loader.
 */
package eu.velvevo.core.service.httpclient;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.commons.util.net.UriPredicates;
import eu.velvevo.core.service.SvcLoaderBase;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.http.HttpClient;
import java.time.Duration;

import org.xml.sax.Attributes;

public class SvcHttpClientLoader extends SvcLoaderBase {

  /**
   * State for the httpClient element currently being read.
   */
  protected IPredicate<URI> fCurrentUriFilter;
  protected HttpClient.Builder fCurrentBuilder;
  protected SvcHttpClient.HttpAccess fCurrentAccess;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, final Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if(isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        fCurrentService = new SvcHttpClient();
        fCurrentService.declareInUniverse(fUniverse, vCode);
      } catch(Exception e) {
        // A failure is logged rather than thrown, and the element still counts as handled.
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, new Object[]{vCode, getCurrentSrcNode().getSrcUri()});
      }
    } else if(pLocalName == "httpClient") {
      // initialiser le provider par défaut
      fCurrentUriFilter = UriPredicates.parseUriFilter(pAttributes, getInitProperties());
      fCurrentBuilder = HttpClient.newBuilder();
      // Clears the previous element's auth so it does not carry over to this one.
      fCurrentAccess = null;
      String vTimeout = pAttributes.getValue("connectionTimeoutInS");
      if(vTimeout != null) {
        // The value is whole seconds, so "30" gives a 30-second connect timeout; a non-numeric
        // value makes parseLong throw.
        fCurrentBuilder.connectTimeout(Duration.ofSeconds(Long.parseLong(vTimeout)));
      }

      String vHttpVersion = pAttributes.getValue("httpVersion");
      // Only the exact text "1.1" selects HTTP/1.1; a missing attribute or any other value gives
      // HTTP/2.
      if(vHttpVersion != null && vHttpVersion.equals("1.1")) {
        fCurrentBuilder.version(HttpClient.Version.HTTP_1_1);
      } else {
        fCurrentBuilder.version(HttpClient.Version.HTTP_2);
      }
    } else if(pLocalName == "jreAuth") {
      // The credentials are read once from the attributes. The JDK calls this authenticator when a
      // server challenges, instead of sending them with every request.
      fCurrentBuilder.authenticator(new Authenticator() {
        final PasswordAuthentication fAuth = new PasswordAuthentication(pAttributes.getValue("account"), pAttributes.getValue("password").toCharArray());

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
          return fAuth;
        }
      });
    } else if(pLocalName == "basicAuth") {
      // The header is computed once here; a later basicAuth or safeAuth in the same httpClient
      // replaces this provider.
      fCurrentAccess = new SvcHttpClient.AuthHttpAccess(fCurrentUriFilter, fCurrentBuilder, SvcHttpClient.getBasicAuth(pAttributes.getValue("account"), pAttributes.getValue("password")));
    } else if(pLocalName == "safeAuth") {
      fCurrentAccess = new SvcHttpClient.SafeHttpAccess(fCurrentUriFilter, fCurrentBuilder, pAttributes.getValue("strongboxSvc"), pAttributes.getValue("boxCode"),pAttributes.getValue("entryCode"));
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }
  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    // Registers one provider per httpClient element, a plain HttpAccess when no basicAuth or
    // safeAuth was seen.
    if(pLocalName == "httpClient") {
      if(fCurrentAccess != null) {
        ((SvcHttpClient)fCurrentService).addHttpClientProv(fCurrentAccess);
      } else {
        ((SvcHttpClient)fCurrentService).addHttpClientProv(new SvcHttpClient.HttpAccess(fCurrentUriFilter, fCurrentBuilder));
      }
    }
  }
}

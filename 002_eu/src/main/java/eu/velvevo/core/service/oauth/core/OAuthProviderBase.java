package eu.velvevo.core.service.oauth.core;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.core.service.oauth.SvcOAuth;
import eu.velvevo.core.universe.UniverseSubLoaderBase;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;

/**
 * Shared state and XML loading for providers; the loader hands back the provider itself.
 */
public abstract class OAuthProviderBase extends UniverseSubLoaderBase implements IOAuthProvider, IObjectLoader<IOAuthProvider> {

  protected SvcOAuth fSvc;
  protected String   fCode;

  protected String   fAccessTokenMethod = "POST";
  protected String   fAccessTokenUrl;

  protected String   fAuthorizationUrl;

  protected String   fApiKey;
  protected String   fApiSecret;

  /** True once the configuration of the provider is loaded (see {@link #reloadConf()}). */
  protected boolean  fInitiated;

  protected static Map<String, Object> parseResponse(String pResp) {
    // A body starting with '{' is parsed as JSON, anything else as key=value pairs split on '&';
    // an empty body makes charAt(0) throw.
    if(pResp.charAt(0) == '{') {
      JsonParser vParser = new JsonParser();
      return (Map<String, Object>) vParser.parseValue(pResp);
    } else {
      Map<String, Object> vResult = new HashMap<>();
      StringTokenizer vTokenizer = new StringTokenizer(pResp, "&");
      while(vTokenizer.hasMoreElements()) {
        String vToken = (String) vTokenizer.nextElement();
        int vSep = vToken.indexOf('=');
        // Values are kept as they come, without URL decoding; a token with no '=' makes
        // substring(0, -1) throw.
        vResult.put(vToken.substring(0, vSep), vToken.substring(vSep + 1));
      }
      return vResult;
    }
  }

  /** The ${...} of the attributes are replaced (system properties) before the provider reads them. */
  @Override
  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws org.xml.sax.SAXException {
    super.startElement(pUri, pLocalName, pQName, replaceSystemPropsInAttributes(pAttributes));
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Returns false for elements this class does not handle, so subclasses see them as unknown.
    if(pLocalName.equals("accessToken")) {
      fAccessTokenUrl = pAttributes.getValue("url");
      // A missing method attribute keeps the "POST" default.
      String vMethod = pAttributes.getValue("method");
      fAccessTokenMethod = vMethod != null ? vMethod : "POST";
    } else if(!pLocalName.equals("authorization")) {
      return false;
    } else {
      fAuthorizationUrl = pAttributes.getValue("url");
    }
    return true;
  }

  @Override
  public IOAuthProvider getLoadedObject() {
    return this;
  }

  // ///////////////////////////////////////////////////////////////
  // Implementation de IOAuthProvider
  // ///////////////////////////////////////////////////////////////
  public void setOAuthService(SvcOAuth pSvc) {
    this.fSvc = pSvc;
  }

  @Override
  public String getCode() {
    return fCode;
  }

  /** No remote configuration here: the one loaded from the XML is kept. */
  @Override
  public boolean reloadConf() {
    fInitiated = true;
    return true;
  }

  /** No single log out here: null (the callback of the service does the redirection). */
  @Override
  public String getSloUrl(Map<String, Object> pParamProps, String pCallback, Map<String, Object> pAccessToken) {
    return null;
  }

}

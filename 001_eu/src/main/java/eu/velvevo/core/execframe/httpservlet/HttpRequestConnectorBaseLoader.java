/*
 * Builds an HTTP request connector and its CORS policy lists from SAX element callbacks. A
 * requestConnector element creates the connector through the subclass's newConnector and binds it
 * to the exec frame. Each following knownCorsOrigin, unknownCorsOrigin or noCorsOrigin element
 * creates an entry and appends it to one of three lists. While such an element is open,
 * fCurrentCors and fCurrentResp track the entry and response that nested elements configure. When
 * an element closes at depth 1, the lists are copied into arrays on the connector.
 */
package eu.velvevo.core.execframe.httpservlet;

import com.velvevo.s.fw.utils.HUrl;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.execframe.ExecFrameSubLoaderBase;
import eu.velvevo.core.execframe.httpservlet.cors.CorsBase;
import eu.velvevo.core.execframe.httpservlet.cors.DefinedCors;
import eu.velvevo.core.execframe.httpservlet.cors.KnownOrigin;
import eu.velvevo.core.execframe.httpservlet.cors.NoOrigin;
import eu.velvevo.core.execframe.httpservlet.reqconn.HttpRequestConnectorApi;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

/**
 * getLoadedObject returns whatever fConnector holds. That is null until requestConnector is seen,
 * unless the second constructor supplied a connector.
 */
public abstract class HttpRequestConnectorBaseLoader extends ExecFrameSubLoaderBase<IHttpRequestConnector> {

  protected HttpRequestConnectorBase fConnector;
  /**
   * The three lists are created lazily. A list left null means no such element appeared, and the
   * matching connector setter is then not called.
   */
  protected ArrayList<DefinedCors> fKnownCorsList;
  protected ArrayList<DefinedCors> fUnknownCorsList;
  protected ArrayList<NoOrigin> fNoCorsList;
  /**
   * Entry opened by the latest origin element and reset to null when that element closes, so
   * filters and svcFilter outside an origin element do nothing.
   */
  protected CorsBase fCurrentCors;
  /**
   * Response set by the latest corsResponse or corsResponseWilcard, which preflightResponse then
   * fills in. It is not reset when an element closes.
   */
  protected DefinedCors.CorsResponse fCurrentResp;

  @Override
  public IHttpRequestConnector getLoadedObject() {
    return fConnector;
  }

  public HttpRequestConnectorBaseLoader() {
  }

  public HttpRequestConnectorBaseLoader(HttpRequestConnectorApi pConnector) {
    fConnector = pConnector;
  }

  /**
   * Returns true when the element name is handled here and false for any other name.
   */
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (pLocalName == "requestConnector") {
      fConnector = newConnector();
      fConnector.setExecFrame((IExecFrameHttpServlet) fExecFrame);
    } else if (pLocalName == "restrictOnGetMethod") {
      fConnector.setRestrictGetMethod(Options.isTrue(pAttributes.getValue("enabled")));
    } else if (pLocalName == "knownCorsOrigin") {
      KnownOrigin vCors = new KnownOrigin();
      String vOriginsFromUrls = pAttributes.getValue("originsFromUrls");
      // Both originsFromUrls and origins take lists of URLs. Each URL is reduced to its origin by
      // HUrl.extractOrigin, then addOrigin skips a null result and lower-cases the rest.
      if (vOriginsFromUrls != null) for (String vUrl : ObjectConverter.getStringList(vOriginsFromUrls)) {
        vCors.addOrigin(HUrl.extractOrigin(vUrl));
      }
      for (String vUrl : ObjectConverter.getStringList(pAttributes.getValue("origins"))) {
        vCors.addOrigin(HUrl.extractOrigin(vUrl));
      }
      // The pattern is compiled case-insensitively because it is matched against the raw Origin
      // header, while listed origins are compared lower-cased.
      vCors.setOriginPattern(ObjectConverter.getPattern(pAttributes.getValue("pattern"), Pattern.CASE_INSENSITIVE));
      fCurrentCors = vCors;
      if (fKnownCorsList == null) fKnownCorsList = new ArrayList<>();
      fKnownCorsList.add(vCors);
    } else if (pLocalName == "unknownCorsOrigin") {
      fCurrentCors = new DefinedCors();
      if (fUnknownCorsList == null) fUnknownCorsList = new ArrayList<>();
      fUnknownCorsList.add((DefinedCors) fCurrentCors);
    } else if (pLocalName == "noCorsOrigin") {
      fCurrentCors = new NoOrigin();
      if (fNoCorsList == null) fNoCorsList = new ArrayList<>();
      fNoCorsList.add((NoOrigin) fCurrentCors);
    } else if (pLocalName == "filters") {
      // setFilterMethods stores null for a null or empty array, which leaves the entry accepting
      // any method.
      if (fCurrentCors != null) fCurrentCors.setFilterMethods(ObjectConverter.getStringList(pAttributes.getValue("methods")));
    } else if (pLocalName == "svcFilter") {
      // Each svcFilter adds one alternative. A request passes when any alternative matches its
      // service code and, if a pattern was given, its whole residual path.
      if (fCurrentCors != null) fCurrentCors.addFilterSvc(pAttributes.getValue("code"), ObjectConverter.getPattern(pAttributes.getValue("residualPathPattern")));
    } else if (pLocalName == "corsResponse") {
      if (fCurrentCors != null) {
        DefinedCors.MirrorResponse vResp = new DefinedCors.MirrorResponse();
        vResp.setExposeHeaders(pAttributes.getValue("expose-headers"));
        // Allowing credentials is limited to knownCorsOrigin. MirrorResponse echoes the request's
        // Origin back, so on any other entry kind this would grant credentials to every origin;
        // those kinds throw ScException instead.
        if (Options.isTrue(pAttributes.getValue("allow-credentials"))) {
          if (!(fCurrentCors instanceof KnownOrigin)) throw new ScException("<corsResponse allow-credentials=\"true\"/> only allowed in <knownCorsOrigin/> for security reasons.");
          vResp.setAlllowCredentials(true);
        }
        // The cast on the next line requires the current entry to be a DefinedCors, that is, a
        // known or unknown origin entry.
        fCurrentResp = vResp;
        ((DefinedCors) fCurrentCors).setResponse(vResp);
      }
    } else if (pLocalName == "corsResponseWilcard") {
      if (fCurrentCors != null) {
        DefinedCors.WilcardResponse vResp = new DefinedCors.WilcardResponse();
        vResp.setExposeHeaders(pAttributes.getValue("expose-headers"));
        fCurrentResp = vResp;
        ((DefinedCors) fCurrentCors).setResponse(vResp);
      }
    } else if (pLocalName == "preflightResponse") {
      // preflightResponse must follow a corsResponse or corsResponseWilcard because it writes into
      // fCurrentResp. Methods are mirrored only if allow-methods-auto is true, and headers unless
      // allow-headers-auto is false, matching the CorsResponse defaults of off and on.
      fCurrentResp.setPreflightMethods(pAttributes.getValue("allow-methods"), Options.isTrue(pAttributes.getValue("allow-methods-auto")));
      fCurrentResp.setPreflightHeaders(pAttributes.getValue("allow-headers"), !Options.isFalse(pAttributes.getValue("allow-headers-auto")));
      fCurrentResp.setPreflightMaxAge(pAttributes.getValue("max-age"));
    } else if (pLocalName == "sec-fetch") {
      ((NoOrigin) fCurrentCors).setSecFetchSiteScope((CorsBase.ESecFetchSiteScope) ObjectConverter.getEnum(pAttributes.getValue("siteScope"), CorsBase.ESecFetchSiteScope.class, CorsBase.ESecFetchSiteScope.sameOrigin));
    } else if (pLocalName == "userOverride") {
      String vAddRoles = pAttributes.getValue("addRoles");
      // CorsBase.overrideUserRoles later adds these roles to the user when this entry is applied.
      if (vAddRoles != null) fCurrentCors.setUserRolesToAdd(ObjectConverter.getStringList(vAddRoles));
    } else {
      return false;
    }
    return true;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    super.xEndElement(pNamespaceURI, pLocalName, pQName);
    // At depth 1 the collected lists are handed to the connector as arrays. Closing one of the
    // three origin elements instead ends the current entry.
    if (getDepthTag() == 1) {
      if (fKnownCorsList != null) fConnector.setKnownCorsList(fKnownCorsList.toArray(new KnownOrigin[fKnownCorsList.size()]));
      if (fUnknownCorsList != null) fConnector.setUnknownCorsList(fUnknownCorsList.toArray(new DefinedCors[fUnknownCorsList.size()]));
      if (fNoCorsList != null) fConnector.setNoCorsList(fNoCorsList.toArray(new NoOrigin[fNoCorsList.size()]));
    } else if (pLocalName == "knownCorsOrigin" || pLocalName == "unknownCorsOrigin" || pLocalName == "noCorsOrigin") fCurrentCors = null;
  }

  protected abstract HttpRequestConnectorBase newConnector();

}

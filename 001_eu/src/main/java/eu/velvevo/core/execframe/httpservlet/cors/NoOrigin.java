/*
 * A CORS entry that, once its filters match, checks Sec-Fetch-Site against the configured scope
 * and sends 403 for requests outside it. Requests without Sec-Fetch-Site and address-bar
 * navigations pass, and a crossSite scope skips the check entirely. handleRequest returns true
 * whenever the filters match, even after sending the error.
 */
package eu.velvevo.core.execframe.httpservlet.cors;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.service.IService;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NoOrigin extends CorsBase {

  /**
   * Defaults to sameOrigin, the narrowest scope, which is also the loader's default for sec-fetch.
   */
  protected ESecFetchSiteScope fSecFetchSiteAllowed = ESecFetchSiteScope.sameOrigin;

  public NoOrigin() {

  }

  public boolean handleRequest(String pOrigin, HttpServletRequest pReq, HttpServletResponse pResp, IService pService, String pResidualPath) {
    if (!matchConditions(pReq.getMethod(), pReq, pService, pResidualPath)) return false;

    if (fSecFetchSiteAllowed != ESecFetchSiteScope.crossSite) {

      String vSite = pReq.getHeader(HEADER_SecFetchSite);
      if (vSite == null) return true;
      // Vary is added before any decision so that caches separate responses for different
      // Sec-Fetch values.
      pResp.addHeader(HEADER_Vary, VARY_SecFetchFields);

      // navigate from url bar
      String vMode = pReq.getHeader(HEADER_SecFetchMode);
      if (SEC_FETCH_MODE_navigate.equals(vMode)) return true;

      // sameSite falls through to sameOrigin: a same-site scope also accepts same-origin requests.
      switch (fSecFetchSiteAllowed) {
      case sameSite:
        if (vSite.startsWith(SEC_FETCH_SITE_sameSite)) return true;
      case sameOrigin:
        if (vSite.startsWith(SEC_FETCH_SITE_sameOrigin) || vSite.startsWith(SEC_FETCH_SITE_none)) return true;
      }
      try {
        pResp.sendError(HttpServletResponse.SC_FORBIDDEN, "Forbidden request with " + HEADER_SecFetchSite + ":" + vSite + " and " + HEADER_SecFetchMode + ":" + vMode);
      } catch (IOException e) {
        // The IOException is wrapped because this method declares no checked exceptions.
        throw TunneledException.wrap(e);
      }
    }
    return true;
  }

  public void setSecFetchSiteScope(ESecFetchSiteScope pValue) {
    assert pValue != null;
    fSecFetchSiteAllowed = pValue;
  }

}

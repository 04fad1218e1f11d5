/*
 * A CORS entry that writes Access-Control response headers through a pluggable CorsResponse once
 * its filters match. MirrorResponse echoes the request origin and may allow credentials, while
 * WilcardResponse answers "*". handlePreflightRequest filters on the method announced in
 * Access-Control-Request-Method and adds the allowed methods, headers and max-age. handleRequest
 * filters on the actual method instead. Both return false when the entry does not apply.
 */
package eu.velvevo.core.execframe.httpservlet.cors;

import eu.velvevo.core.service.IService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DefinedCors extends CorsBase {

  protected CorsResponse fResponse;

  public DefinedCors() {
  }

  public abstract static class CorsResponse {

    protected String fExposeHeaders;
    protected boolean fPreflightMethodsAuto;
    /**
     * Sent in Allow-Methods when mirroring is off or the preflight carries no request method.
     */
    protected String fPreflightMethods = "GET, POST, PUT, OPTIONS, DELETE, HEAD";
    /**
     * Headers are mirrored from Access-Control-Request-Headers by default, while methods are not.
     */
    protected boolean fPreflightHeadersAuto = true;
    protected String fPreflightHeaders;
    protected String fPreflightMaxAge;

    public CorsResponse() {
    }

    public abstract void handleRequest(String pOrigin, HttpServletResponse pResp, boolean pForPreflight);

    public void setExposeHeaders(String pExposeHeaders) {
      fExposeHeaders = pExposeHeaders;
    }

    public void setPreflightMethods(String pPreflightMethods, boolean pAuto) {
      // A null list keeps the previous value, but the auto flag is always replaced.
      if (pPreflightMethods != null) fPreflightMethods = pPreflightMethods;
      fPreflightMethodsAuto = pAuto;
    }

    public void setPreflightHeaders(String pPreflightHeaders, boolean pAuto) {
      if (pPreflightHeaders != null) fPreflightHeaders = pPreflightHeaders;
      fPreflightHeadersAuto = pAuto;
    }

    public void setPreflightMaxAge(String pPreflightMaxAge) {
      fPreflightMaxAge = pPreflightMaxAge;
    }

  }

  public static class MirrorResponse extends CorsResponse {

    protected boolean fAlllowCredentials;

    public MirrorResponse() {
    }

    @Override
    public void handleRequest(String pOrigin, HttpServletResponse pResp, boolean pForPreflight) {
      // Echoing pOrigin rather than "*" is what lets Allow-Credentials work, since browsers reject
      // credentials combined with a wildcard origin.
      pResp.setHeader(HEADER_AllowOrigin, pOrigin);
      if (fAlllowCredentials) pResp.setHeader(HEADER_AllowCredentials, "true");
      // Expose-Headers only concerns actual responses, so it is skipped for preflights.
      if (!pForPreflight && fExposeHeaders != null) pResp.setHeader(HEADER_ExposeHeaders, fExposeHeaders);
    }

    public void setAlllowCredentials(boolean pAlllowCredentials) {
      fAlllowCredentials = pAlllowCredentials;
    }

  }

  public static class WilcardResponse extends CorsResponse {
    public WilcardResponse() {
    }

    @Override
    public void handleRequest(String pOrigin, HttpServletResponse pResp, boolean pForPreflight) {
      pResp.setHeader(HEADER_AllowOrigin, "*");
      if (!pForPreflight && fExposeHeaders != null) pResp.setHeader(HEADER_ExposeHeaders, fExposeHeaders);
    }
  }

  public boolean handlePreflightRequest(String pOrigin, HttpServletRequest pReq, HttpServletResponse pResp, IService pService, String pResidualPath) {
    if (!matchConditions(pReq.getHeader(HEADER_RequestMethod), pReq, pService, pResidualPath)) return false;
    // An entry that matches but has no response configured still counts as handled, yet adds no
    // CORS headers.
    if (fResponse == null) return true;

    fResponse.handleRequest(pOrigin, pResp, true);
    // For example, with auto on and a preflight asking for PUT, Allow-Methods is "PUT". With auto
    // off, or the header absent, the configured list is sent.
    String vMethods = fResponse.fPreflightMethodsAuto ? pReq.getHeader(HEADER_RequestMethod) : null;
    pResp.setHeader(HEADER_AllowMethods, vMethods != null ? vMethods : fResponse.fPreflightMethods);

    String vHeaders = fResponse.fPreflightHeadersAuto ? pReq.getHeader(HEADER_RequestHeaders) : null;
    pResp.setHeader(HEADER_AllowHeaders, vHeaders != null ? vHeaders : fResponse.fPreflightHeaders);

    if (fResponse.fPreflightMaxAge != null) pResp.setHeader(HEADER_MaxAge, fResponse.fPreflightMaxAge);
    return true;
  }

  public boolean handleRequest(String pOrigin, HttpServletRequest pReq, HttpServletResponse pResp, IService pService, String pResidualPath) {
    if (!matchConditions(pReq.getMethod(), pReq, pService, pResidualPath)) return false;
    if (fResponse != null) fResponse.handleRequest(pOrigin, pResp, false);
    return true;
  }

  public void setResponse(CorsResponse pResp) {
    fResponse = pResp;
  }

}

/*
 * Adds cross-origin (CORS) response headers to requests whose Origin header matches an entry of an
 * allow list. It ends OPTIONS requests that carry an Origin without passing them down the filter
 * chain. init fills the list once, and doFilter reads it on each request.
 */
package eu.velvevo.commons.main;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CorsFilter implements Filter {

  List<String> fAllowOrigins = new ArrayList<String>();

  public void init(FilterConfig pFilterConfig) throws ServletException {
    String vAllowOrigins = pFilterConfig.getInitParameter("allowOrigins");
    if (vAllowOrigins == null) {
      fAllowOrigins.add("*");
    } else {
      // Entries are split on commas and kept as given, without trimming, so "a.com, b.com" stores
      // " b.com" with its leading space.
      for (String vAllowOrigin : vAllowOrigins.split(",")) {
        fAllowOrigins.add(vAllowOrigin);
      }
    }
  }

  public void doFilter(ServletRequest pRequest, ServletResponse pResponse, FilterChain pChain) throws IOException, ServletException {
    HttpServletRequest vHttpRequest = (HttpServletRequest) pRequest;
    HttpServletResponse vHttpResponse = (HttpServletResponse) pResponse;

    String vOrigin = vHttpRequest.getHeader("Origin");
    if (vOrigin != null) {
      for (String vAllowedOrigin : fAllowOrigins) {
        // The loop does not stop at a match, so every matching entry writes the same headers
        // again. Allow-Credentials is added only when an entry equals the Origin exactly, never
        // through "*".
        if (vAllowedOrigin.equals("*") || vAllowedOrigin.equals(vOrigin)) {
          vHttpResponse.setHeader("Access-Control-Allow-Origin", vOrigin);
          vHttpResponse.setHeader("Access-Control-Allow-Methods", sValidMethods);
          String vResquestedHeaders = vHttpRequest.getHeader("Access-Control-Request-Headers");
          if (vResquestedHeaders != null) {
            vHttpResponse.setHeader("Access-Control-Allow-Headers", vResquestedHeaders);
          }
          if (vAllowedOrigin.equals(vOrigin)) {
            vHttpResponse.setHeader("Access-Control-Allow-Credentials", "true");
          }
        }
      }
      // Max-Age is sent for any request with an Origin, matched or not. An OPTIONS preflight then
      // returns here and never reaches the chain; an OPTIONS request without an Origin does go on.
      vHttpResponse.setHeader("Access-Control-Max-Age", "3600");
      if (vHttpRequest.getMethod().equalsIgnoreCase("options"))
        return;
    }

    pChain.doFilter(pRequest, pResponse);
  }

  static final String sValidMethods = "GET, POST, PUT, OPTIONS, DELETE, HEAD";

  public void destroy() {
  }
}

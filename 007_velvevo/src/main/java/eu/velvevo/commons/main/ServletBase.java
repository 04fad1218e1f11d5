/*
 * Abstract servlet base that keeps its ServletConfig for subclasses. It offers static helpers that
 * add Cache-Control headers to a response. It also builds a multi-line text dump of a request for
 * logging: body metadata, parameters, connection details, method, query string and headers.
 */
package eu.velvevo.commons.main;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class ServletBase extends HttpServlet {
  
  /**
   * Set by init; null until the container has called it.
   */
  protected ServletConfig fConfig = null;
  
  /********************
   * Gestion du cache *
   ********************/
  
  public static void setHeaderNoCache(HttpServletResponse pHttpResp) {
    // Uses addHeader, so calling both helpers on one response yields two Cache-Control values
    // rather than one replacing the other.
    pHttpResp.addHeader("Cache-Control", "no-store, no-cache");
  }
  
  public static void setHeaderAllow1hPrivateCache(HttpServletResponse pHttpResp) {
    pHttpResp.addHeader("Cache-Control", "max-age=3600, private");
  }
  
  /**
   * Initialisation du servlet.
   * 
   * @param pConfig
   * @throws ServletException
   */
  @Override
  public void init(ServletConfig pConfig) throws ServletException {
    // super.init stores the config in HttpServlet, so getServletConfig and getInitParameter work
    // for subclasses; skipping it leaves them without a config.
    super.init(pConfig);
    fConfig = pConfig;
  }
  
  /**
   * Journalisation d'une requete
   * 
   * @param pRequest
   * @return une chaîne décrivant la requête
   */
  protected String logServletRequest(HttpServletRequest pRequest) {
    StringBuilder vBuf = new StringBuilder(256);
    vBuf.append("Encoding : ");
    // Null values from the request, such as a missing encoding or content type, are appended as
    // the text "null"; an unknown length appears as -1.
    vBuf.append(pRequest.getCharacterEncoding());
    vBuf.append("\nLength : ");
    vBuf.append(pRequest.getContentLength());
    vBuf.append("\nType : ");
    vBuf.append(pRequest.getContentType());
    vBuf.append("\n\nParameters");

    Enumeration parameters = pRequest.getParameterNames();

    while (parameters.hasMoreElements()) {
      String paramName = (String) parameters.nextElement();
      String[] values = pRequest.getParameterValues(paramName);
      vBuf.append("\n");
      vBuf.append(paramName);
      vBuf.append(" : ");
      // Each value is followed by ", ", the last one too, so a=1&a=2 gives "a : 1, 2, ".
      for (int i = 0; i < values.length; i++) {
        vBuf.append(values[i]);
        vBuf.append(", ");
      }
    }
    vBuf.append("\n\nProtocol : ");
    vBuf.append(pRequest.getProtocol());
    vBuf.append("\nAddress : ");
    vBuf.append(pRequest.getRemoteAddr());
    vBuf.append("\nHost : ");
    vBuf.append(pRequest.getRemoteHost());
    vBuf.append("\nScheme : ");
    vBuf.append(pRequest.getScheme());
    vBuf.append("\nServer Name : ");
    vBuf.append(pRequest.getServerName());
    vBuf.append("\nServer Port : ");
    vBuf.append(pRequest.getServerPort());
    vBuf.append("\n\nHTTP Header Info\n");

    vBuf.append("\nAuthentication Type : ");
    vBuf.append(pRequest.getAuthType());
    vBuf.append("\nHTTP Method : ");
    vBuf.append(pRequest.getMethod());
    vBuf.append("\nQuery string : ");
    vBuf.append(pRequest.getQueryString());

    Enumeration headers = pRequest.getHeaderNames();
    // The Headers heading is written only when at least one header exists; getHeader gives only
    // the first value of a repeated header.
    if (headers.hasMoreElements()) {
      vBuf.append("\n\nHeaders : ");
      while (headers.hasMoreElements()) {
        String headerName = (String) headers.nextElement();
        vBuf.append("\n");
        vBuf.append(headerName);
        vBuf.append(" : ");
        vBuf.append(pRequest.getHeader(headerName));
      }
    }
    return vBuf.toString();
  }
}

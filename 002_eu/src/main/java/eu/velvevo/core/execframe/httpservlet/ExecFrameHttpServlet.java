/*
 * Execution frame for servlet hosting that holds URL settings, the request and auth connectors,
 * and an optional CSRF guard. buildUrlService prefers publicRootUrl plus servletServicePath over
 * the domainUrl, webAppPath and servletServicePath combination, then appends '/' and the service
 * URN. handleError logs the message, then sets 403 for security errors or 500 with the message
 * written as XML. checkCsrf sends 403 when the guard rejects. The config loader in this package
 * fills the fields through the setters.
 */
package eu.velvevo.core.execframe.httpservlet;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.execframe.ExecFrameBase;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.universe.IUniverse;

import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base ExecutionFrame embarquée dans une servlet.
 * <br>Contient les différents connecteurs embarqués dans la servlet.
 */
public class ExecFrameHttpServlet extends ExecFrameBase implements IExecFrameHttpServlet {

  /**
   * Read by buildUrlService only when fPublicRootUrl is null and this value is non-empty.
   */
  @Deprecated
  protected String fDomainUrl;

  @Deprecated
  protected String fWebAppPath;

  /**
   * Permet de remplacer domainUrl et webAppPath
   * <br>Similaire à l'URL du serveur, avec le contexte de webapp, à l'exception du service.
   * <br>Exemple : http://server.example/webapp
   */
  protected String fPublicRootUrl;

  /**
   * Permet de préciser le servletServicePath.
   */
  protected String fServletServicePath;

  /**
   * Renseigne les données de la requête sur des paramètres (requestParams).
   */
  protected IHttpRequestConnector fHttpRequestConnector;

  /**
   * Gère les droits d'authentification pour un service.
   */
  protected IAuthConnector fAuthConnector;
  
  /**
   * When null, checkCsrf accepts every request.
   */
  protected CsrfGuard fCsrfGuard;
  
  /**
   * Returns true to let the request through.
   */
  public abstract static class CsrfGuard {
    public abstract boolean checkCsrf(HttpServletRequest pReq, HttpServletResponse pResp);
  }
  
  /**
   * Vérification csrf : la requête doit contenir le header indiqué.
   */
  public static class CsrfGuardHeaderExist extends CsrfGuard {
    protected String fHeader;
    public CsrfGuardHeaderExist(String pHeader) {
      fHeader = pHeader;
    }
    @Override
    public boolean checkCsrf(HttpServletRequest pReq, HttpServletResponse pResp) {
      // Only the presence of the header is tested, so an empty value passes.
      return pReq.getHeader(fHeader) != null;
    }
  }

  public ExecFrameHttpServlet(IUniverse pUniverse, String pCode) {
    super(pUniverse, pCode);
    // The assert runs after super and only when assertions are enabled.
    assert pCode != null;
  }

  @Override
  public String getPublicRootUrl() {
    return fPublicRootUrl;
  }

  @Override
  public String buildUrlService(IService pService) {
    if (fPublicRootUrl != null || (fDomainUrl != null && fDomainUrl.length() != 0)) {
      // The pooled builder is handed back through getStringAndFreeStringBuilder, which also yields
      // the string.
      StringBuilder vBuf = PoolBuffers.popStringBuilder();
      if (fPublicRootUrl != null) {
        vBuf.append(fPublicRootUrl);
        if (fServletServicePath != null) vBuf.append(fServletServicePath);
      } else {
        vBuf.append(fDomainUrl);
        if (fWebAppPath != null) vBuf.append(fWebAppPath);
        if (fServletServicePath != null) vBuf.append(fServletServicePath);
      }
      vBuf.append('/');
      vBuf.append(pService.getSvcUrn());
      return PoolBuffers.getStringAndFreeStringBuilder(vBuf);
    }
    return null;
  }

  @Override
  public IHttpRequestConnector getHttpRequestConnector() {
    return fHttpRequestConnector;
  }

  @Override
  public IAuthConnector getAuthConnector() {
    return fAuthConnector;
  }

  @Override
  public void handleError(Throwable pException, ILogMsg pMsg, HttpServletRequest pRequest, HttpServletResponse pResp) {
    try {
      // Messages of type Halt are not republished.
      if (pMsg != null && pMsg.getMsgType() != ILogMsg.LogType.Halt) LogMgr.publishMessage(pMsg);
      // Security errors get a bare 403. Other errors get 500, and a body is written only when pMsg
      // is non-null.
      if (pException instanceof ScSecurityError) {
        pResp.setStatus(HttpServletResponse.SC_FORBIDDEN);
      } else {
        pResp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        if (pMsg != null) {
          // The UTF-8 writer wraps the response stream and is closed in finally even if writing
          // throws.
          IXmlWriter vXmlWriter = new XmlWriterAppendable(new OutputStreamWriter(pResp.getOutputStream(), "UTF-8"));
          try {
            vXmlWriter.writeHeaderXml("UTF-8");
            pMsg.writeAsXmlFormat(vXmlWriter, true);
          } finally {
            vXmlWriter.close();
          }
        }
      }
    } catch (Exception e) {
      //TODO Publier le pException ?
    }
  }

  @Override
  public boolean checkCsrf(HttpServletRequest pRequest, HttpServletResponse pResp) {
    if (fCsrfGuard != null) {
      // On rejection it sends 403 and returns false so the caller stops. An IOException from
      // sendError is rethrown unchecked through TunneledException.
      if (!fCsrfGuard.checkCsrf(pRequest, pResp)) {
        try {
          pResp.sendError(HttpServletResponse.SC_FORBIDDEN, "Forbidden csrf guard rejection");
          return false;
          
        } catch (IOException e) {
          throw TunneledException.wrap(e);
        }
      }
    }
    return true;
  }
  
  @Override
  public FragmentSaxHandlerBase injectParams() {
    // Needs a request connector to have been set first.
    return fHttpRequestConnector.injectParams();
  }

  public String getDomainUrl() {
    return fDomainUrl;
  }

  @Override
  public String getServletServicePath() {
    return fServletServicePath;
  }

  public String getWebAppPath() {
    return fWebAppPath;
  }

  public void setAuthConnector(IAuthConnector pAuthConnector) {
    fAuthConnector = pAuthConnector;
  }

  public void setHttpRequestConnector(IHttpRequestConnector pHttpRequestConnector) {
    fHttpRequestConnector = pHttpRequestConnector;
  }

  public void setServletServicePath(String newUrlServletService) {
    fServletServicePath = newUrlServletService;
  }

  public void setPublicRootUrl(String pPublicRootUrl) {
    if (pPublicRootUrl != null && pPublicRootUrl.endsWith("/")) {
      pPublicRootUrl = pPublicRootUrl.substring(0, pPublicRootUrl.length() - 1);
    }
    fPublicRootUrl = pPublicRootUrl;
  }

  public void setDomainUrl(String newUrlDomaine) {
    fDomainUrl = newUrlDomaine;
  }

  public void setWebAppPath(String newUrlWebApp) {
    fWebAppPath = newUrlWebApp;
  }
  
  public void setCsrfGuard(CsrfGuard pCsrfGuard) {
    fCsrfGuard = pCsrfGuard;
  }
}

/*
 * Holds the HTTP-servlet settings of one execution frame: public root URL, service path, servlet
 * mapping, connectors, upload folder, CSRF guard and maintenance mode. A loader fills these
 * through the setters, then configureServletContext uses the mapping or service path to register
 * one ServiceServlet bound to this frame. buildUrlService rebuilds a public service URL from the
 * same root URL and service path. checkCsrf and handleError serve request handling: the first
 * answers 403 to requests the guard refuses, the second turns a failure into a status and, for
 * non-security errors with a message, an XML body.
 */
package eu.velvevo.core.execframe.httpservlet;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.stream.Utf8BufferedWriter;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.execframe.ExecFrameBase;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.execframe.httpservlet.servlets.ServiceServlet;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.universe.IUniverse;

import java.io.IOException;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExecFrameHttpServlet extends ExecFrameBase implements IExecFrameHttpServlet, IExecFrame.IExecFrame4ServletContext {

  /**
   * setPublicRootUrl strips one trailing slash, so buildUrlService can append the service path
   * directly without doubling the separator.
   */
  protected String fPublicRootUrl = null;
  /**
   * Path prefix of the service servlet, e.g. "/svc". It is used in built URLs and also as the
   * servlet mapping when no explicit mapping is set.
   */
  protected String fPublicServicePath = null;
  protected String fServletMapping = null;
  protected IHttpRequestConnector fHttpRequestConnector;
  protected IAuthConnector fAuthConnector;
  protected String fUploadTmpFolder = null;
  /**
   * Null means no CSRF check, and checkCsrf then accepts every request.
   */
  protected CsrfGuard fCsrfGuard = null;
  protected HttpMaintenanceMode fMaintenanceMode;

  public ExecFrameHttpServlet(IUniverse pUniverse, String pCode) {
    super(pUniverse, pCode);
    assert pCode != null;
  }

  @Override
  public String getPublicRootUrl() {
    return fPublicRootUrl;
  }

  @Override
  public String buildUrlService(IService pService) {
    // Without a root URL no absolute service URL can be formed, so null is returned.
    if (fPublicRootUrl == null)
      return null;
    // The builder comes from PoolBuffers and is handed back by getStringAndFreeStringBuilder
    // below, so both calls must stay paired.
    StringBuilder vBuf = PoolBuffers.popStringBuilder();
    if (fPublicRootUrl != null)
      vBuf.append(fPublicRootUrl);
    if (fPublicServicePath != null)
      vBuf.append(fPublicServicePath);
    vBuf.append('/').append(pService.getSvcUrn());
    return PoolBuffers.getStringAndFreeStringBuilder(vBuf);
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
    // Any Exception raised while reporting, e.g. on an already committed response, is caught at
    // the end so this method does not throw one.
    try {
      // Halt messages are not published to the log; any other message is published before the
      // response is written.
      if (pMsg != null && pMsg.getMsgType() != ILogMsg.LogType.Halt)
        LogMgr.publishMessage(pMsg);
      // Security errors get only a 403 with no body. Other failures get a 500 and, when a message
      // exists, that message serialized as UTF-8 XML.
      if (pException instanceof ScSecurityError) {
        pResp.setStatus(HttpServletResponse.SC_FORBIDDEN);
      } else {
        pResp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        if (pMsg != null) {
          IXmlWriter vXmlWriter = new XmlWriterAppendable(new Utf8BufferedWriter(pResp.getOutputStream()));
          try {
            vXmlWriter.writeHeaderXml("UTF-8");
            pMsg.writeAsXmlFormat(vXmlWriter, true);
          } finally {
            // Closed in finally so the writer over the response stream is released even when
            // serialization throws.
            vXmlWriter.close();
          }
        }
      }
    } catch (Exception eG) {
    }
  }

  @Override
  public boolean checkCsrf(HttpServletRequest pRequest, HttpServletResponse pResp) {
    // Read once into a local so a concurrent setCsrfGuard cannot change the guard between the null
    // test and the call.
    final CsrfGuard vCsrfGuard = fCsrfGuard;
    if (vCsrfGuard != null && !vCsrfGuard.checkCsrf(pRequest, pResp)) {
      try {
        // sendError writes the 403 and commits the response; false signals that the request was
        // rejected and already answered.
        pResp.sendError(HttpServletResponse.SC_FORBIDDEN, "Forbidden: rejected by csrf guard");
        return false;
      } catch (IOException e) {
        // IOException is wrapped as unchecked because this method declares no checked exceptions.
        throw TunneledException.wrap(e);
      }
    }
    return true;
  }

  @Override
  public void configureServletContext(ServletContext pServletContext) {
    // With neither a mapping nor a service path there is no URL to map, so no servlet is
    // registered.
    if (fServletMapping == null && fPublicServicePath == null)
      return;
    // The servlet name is the universe code plus "~" plus the frame code, e.g. "main~web", which
    // gives a separate registration for each universe and frame pair.
    ServletRegistration.Dynamic vServlet = pServletContext.addServlet(getUniverse().getUniverseCode() + "~" + getCode(), new ServiceServlet().setUniverse(fUniverse, this));
    // Uploaded parts go to fUploadTmpFolder. There is no file or request size limit (-1), and
    // parts over 256 KiB (262144 bytes) are written to disk instead of memory.
    vServlet.setMultipartConfig(new MultipartConfigElement(fUploadTmpFolder, -1, -1, 256 * 1024));
    if (fServletMapping != null)
      vServlet.addMapping(fServletMapping);
    else
      vServlet.addMapping(fPublicServicePath + "/*");
  }

  @Override
  public FragmentSaxHandlerBase injectParams() {
    // Delegates to the request connector, so one must have been set before this is called.
    return fHttpRequestConnector.injectParams();
  }

  @Override
  public String getPublicServicePath() {
    return fPublicServicePath;
  }

  @Override
  public void setMaintenanceMode(HttpMaintenanceMode pMode) {
    fMaintenanceMode = pMode;
  }

  @Override
  public HttpMaintenanceMode getMaintenanceMode() {
    return fMaintenanceMode;
  }

  /////////////////////////////////////
  //////////// Setters ////////////////
  /////////////////////////////////////

  public void setAuthConnector(IAuthConnector pAuthConnector) {
    fAuthConnector = pAuthConnector;
  }

  public void setHttpRequestConnector(IHttpRequestConnector pHttpRequestConnector) {
    fHttpRequestConnector = pHttpRequestConnector;
  }

  public void setPublicServicePath(String newUrlServletService) {
    fPublicServicePath = newUrlServletService;
  }

  public void setServletMapping(String newUrlServletService) {
    fServletMapping = newUrlServletService;
  }

  public void setPublicRootUrl(String pPublicRootUrl) {
    if (pPublicRootUrl != null && pPublicRootUrl.endsWith("/"))
      pPublicRootUrl = pPublicRootUrl.substring(0, pPublicRootUrl.length() - 1);
    fPublicRootUrl = pPublicRootUrl;
  }

  public void setUploadTmpFolder(String pUploadTmpFolder) {
    fUploadTmpFolder = pUploadTmpFolder;
  }

  public void setCsrfGuard(CsrfGuard pCsrfGuard) {
    fCsrfGuard = pCsrfGuard;
  }

  /**
   * Strategy that decides whether a request passes the CSRF check; a false result makes checkCsrf
   * answer 403.
   */
  public static abstract class CsrfGuard {
    public abstract boolean checkCsrf(HttpServletRequest pReq, HttpServletResponse pResp);
  }

  public static class CsrfGuardHeaderExist extends CsrfGuard {
    protected String fHeader;

    public CsrfGuardHeaderExist(String pHeader) {
      fHeader = pHeader;
    }

    @Override
    public boolean checkCsrf(HttpServletRequest pReq, HttpServletResponse pResp) {
      // Passes when the configured header is present, whatever its value.
      return pReq.getHeader(fHeader) != null;
    }
  }

}

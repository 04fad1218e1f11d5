package eu.velvevo.core.execframe.httpservlet;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.util.lang.LangUtils;
import eu.velvevo.core.execframe.IExecFrame;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Description : Dialog/ExecFrame service orienté HTTP-Servlet.<br/>
 */
public interface IExecFrameHttpServlet extends IExecFrame {

  IHttpRequestConnector getHttpRequestConnector();

  IAuthConnector getAuthConnector();

  String getPublicServicePath();

  void handleError(Throwable pError, ILogMsg pMsg, HttpServletRequest pReq,  HttpServletResponse pResp);

  /**
   * A false result makes HttpRequestConnectorApi drop the dialog before it is executed or
   * answered.
   */
  boolean checkCsrf(HttpServletRequest pReq, HttpServletResponse pResp);

  /** Null: not in maintenance. */
  HttpMaintenanceMode getMaintenanceMode();

  void setMaintenanceMode(HttpMaintenanceMode pMode);

  /** Maintenance: only users with fPerm pass; the others get fReturnHtppCode and fMsg. */
  class HttpMaintenanceMode {
    public IPermission fPerm;
    public int fReturnHtppCode;
    public LangUtils.Label fMsg;
  }
}

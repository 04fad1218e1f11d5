package eu.velvevo.core.execframe.httpservlet;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.IService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Connects the HTTP requests received by the servlets of an exec frame to the services: it builds
 * and runs the service dialog, answers the OPTIONS (preflight) requests and applies the CORS rules.
 */
public interface IHttpRequestConnector {

  /**
   * Exec frame whose servlets receive the requests this connector handles. It is given apart from
   * the constructor, so a connector built by a loader gets its exec frame through this call.
   */
  void setExecFrame(IExecFrameHttpServlet pExecFrame);

  /**
   * Runs a service call: builds the dialog from the request, executes it and sends its result.
   * Checked exceptions leave wrapped in a TunneledException.
   */
  void handleRequest(IService pService, IUser pUser, HttpServletRequest pRequest, String pResidualPath, HttpServletResponse pResp);

  /**
   * Answers a request addressed to the connector itself (path "_/...") rather than to a service.
   */
  void consumeRequest(HttpServletRequest pReq, HttpServletResponse pResp, IUser pUser, String pResidualPath) throws Exception;

  /**
   * Answers an OPTIONS request. pUser and pService may be null.
   */
  void handleOptions(HttpServletRequest pReq, HttpServletResponse pResp, IUser pUser, IService pService, String pResidualPath);

  /**
   * Applies the CORS rules to a request before it is handled.
   * @return the user to run the request with, or null when the response has already been sent
   *         (the request must then stop).
   */
  IUser handleCors(HttpServletRequest pReq, IUser pUser, HttpServletResponse pResp, IService pService, String pResidualPath);

  /**
   * @return the SAX handler reading the parameters of this connector.
   */
  FragmentSaxHandlerBase injectParams();

}

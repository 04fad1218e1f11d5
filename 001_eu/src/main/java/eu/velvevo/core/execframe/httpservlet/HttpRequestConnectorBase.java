/*
 * Common base for HTTP request connectors: it turns a request into a service dialog, runs it,
 * sends its result, and applies CORS rules to normal and preflight requests. Subclasses supply
 * createDialogFromServlet and sendResponse, which handleRequest calls in that order. CORS rules
 * sit in three arrays checked in a fixed order. Requests with an Origin header go through
 * known-origin rules, then other defined rules. Requests without one go through no-origin rules,
 * then a shared default. The first rule that handles a request decides which user is passed on.
 */
package eu.velvevo.core.execframe.httpservlet;

import eu.velvevo.commons.main.ServletBase;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.cors.DefinedCors;
import eu.velvevo.core.execframe.httpservlet.cors.KnownOrigin;
import eu.velvevo.core.execframe.httpservlet.cors.NoOrigin;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class HttpRequestConnectorBase implements IHttpRequestConnector {

  /**
   * Shared default for requests without Origin that no entry of fNoCors handles.
   */
  protected final static NoOrigin sDefaultNoCors = new NoOrigin();

  protected IExecFrameHttpServlet fExecFrame = null;
  /**
   * The three CORS arrays are null when empty, as the setters enforce, so the loops only need a
   * null test.
   */
  protected KnownOrigin[] fKnownCors;
  protected DefinedCors[] fUnknownCors;
  protected NoOrigin[] fNoCors;
  protected boolean fRestrictGetMethod = true;

  @Override
  public void setExecFrame(IExecFrameHttpServlet pExecFrame) {
    fExecFrame = pExecFrame;
  }

  @Override
  public void handleRequest(IService pService, IUser pUser, HttpServletRequest pRequest, String pResidualPath, HttpServletResponse pResp) {
    try {
      ISvcDialog vDialog = createDialogFromServlet(pService, pUser, pRequest, pResidualPath, pResp);
      // A null dialog means nothing is run and no response is sent from here.
      if (vDialog != null) {
        IDialog vDialogResult = vDialog.executeDialog();
        sendResponse(vDialogResult, pRequest, pResp);
      }
    } catch (Exception e) {
      // Checked exceptions from the subclass hooks are wrapped as unchecked because this method
      // declares none.
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void consumeRequest(HttpServletRequest pReq, HttpServletResponse pResp, IUser pUser, String pResidualPath) throws Exception {
    ServletBase.setHeaderNoCache(pResp);
    // The residual path "isSecFetchAware" answers JSON such as {"Sec-Fetch-Site":true}, telling
    // whether the request carried a Sec-Fetch-Site header. Any other path gets an empty 204.
    if (pResidualPath.equals("isSecFetchAware")) {
      pResp.setContentType("application/json; charset=UTF-8");
      try (Writer vW = SenderHttpResponseBase.getWriterUTF8(pResp);) {
        JsonSerializer vJson = new JsonSerializer(vW);
        vJson.startObject();
        vJson.key("Sec-Fetch-Site").valBoolean(pReq.getHeader("Sec-Fetch-Site") != null);
        vJson.endObject();
      }
    } else {
      pResp.setStatus(HttpServletResponse.SC_NO_CONTENT);
      pResp.setContentType("text/plain");
      pResp.setContentLength(0);
    }
  }

  @Override
  public void handleOptions(HttpServletRequest pReq, HttpServletResponse pResp, IUser pUser, IService pService, String pResidualPath) {
    ServletBase.setHeaderNoCache(pResp);
    handleOptionsCors(pReq, pResp, pService, pResidualPath);
  }

  protected void handleOptionsCors(HttpServletRequest pReq, HttpServletResponse pResp, IService pService, String pResidualPath) {
    // Vary: Origin is added before any match, so caches keep responses per origin even when no
    // rule applies.
    publishVaryOrigin(pResp);
    String vOrigin = pReq.getHeader("Origin");
    // A preflight without Origin gets no CORS headers, only the no-cache headers set by
    // handleOptions.
    if (vOrigin != null) {
      // A known-origin rule must both match the origin and accept the preflight, and the first
      // that does ends the search. Unknown-origin rules are tried only after every known one
      // fails.
      if (fKnownCors != null)
        for (KnownOrigin vCors : fKnownCors)
          if (vCors.matchOrigin(vOrigin) && vCors.handlePreflightRequest(vOrigin, pReq, pResp, pService, pResidualPath))
            return;
      if (fUnknownCors != null)
        for (DefinedCors vCors : fUnknownCors)
          if (vCors.handlePreflightRequest(vOrigin, pReq, pResp, pService, pResidualPath))
            return;
    }
  }

  protected void publishVaryOrigin(HttpServletResponse pResp) {
    // Vary is sent only when origin-based rules exist; with none configured, responses do not
    // depend on Origin.
    if (fKnownCors != null || fUnknownCors != null)
      pResp.addHeader("Vary", "Origin");
  }

  /**
   * Returns null to skip both execution and response.
   */
  protected abstract ISvcDialog createDialogFromServlet(IService pService, IUser pUser, HttpServletRequest pRequest, String pResidualPath, HttpServletResponse pResp) throws Exception;

  protected abstract void sendResponse(IDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResp) throws Exception;

  @Override
  public IUser handleCors(HttpServletRequest pReq, IUser pUser, HttpServletResponse pResp, IService pService, String pResidualPath) {
    publishVaryOrigin(pResp);
    String vOrigin = pReq.getHeader("Origin");
    if (vOrigin != null) {
      // Same order as for preflight. The handling rule may change the user's roles through
      // overrideUserRoles, and its result is returned.
      if (fKnownCors != null)
        for (KnownOrigin vCors : fKnownCors)
          if (vCors.matchOrigin(vOrigin) && vCors.handleRequest(vOrigin, pReq, pResp, pService, pResidualPath))
            return vCors.overrideUserRoles(pUser);
      if (fUnknownCors != null)
        for (DefinedCors vCors : fUnknownCors)
          if (vCors.handleRequest(vOrigin, pReq, pResp, pService, pResidualPath))
            return vCors.overrideUserRoles(pUser);
    } else {
      // Without Origin, the configured no-origin rules run first, then the shared default.
      if (fNoCors != null) {
        for (NoOrigin vCors : fNoCors)
          if (vCors.handleRequest(vOrigin, pReq, pResp, pService, pResidualPath))
            return pResp.isCommitted() ? null : vCors.overrideUserRoles(pUser);
      }
      // Null is returned when the rule has already committed the response, e.g. by sending an
      // error, so no user is handed on.
      if (sDefaultNoCors.handleRequest(vOrigin, pReq, pResp, pService, pResidualPath))
        return pResp.isCommitted() ? null : sDefaultNoCors.overrideUserRoles(pUser);
    }
    // No rule handled the request, so the user is returned unchanged.
    return pUser;
  }

  /**
   * All three list setters store an empty array as null, the marker the CORS loops test.
   */
  public void setKnownCorsList(KnownOrigin[] pCors) {
    fKnownCors = pCors == null || pCors.length <= 0 ? null : pCors;
  }

  public void setUnknownCorsList(DefinedCors[] pCors) {
    fUnknownCors = pCors == null || pCors.length <= 0 ? null : pCors;
  }

  public void setNoCorsList(NoOrigin[] pCors) {
    fNoCors = pCors == null || pCors.length <= 0 ? null : pCors;
  }

  public void setRestrictGetMethod(boolean pRestrictGetMethod) {
    fRestrictGetMethod = pRestrictGetMethod;
  }

}

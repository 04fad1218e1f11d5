package eu.velvevo.core.execframe.httpservlet.servlets;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.main.ServletBase;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.execframe.httpservlet.IAuthConnector;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.core.universe.IUniverse;

import java.io.Writer;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base for servlets bound to a universe and an execFrame. Both are either injected with
 * setUniverse before init or looked up from init parameters.
 */
public abstract class UniverseServletBase extends ServletBase {

  public static final String INITPARAM_KEY_UniverseCode = "UniverseCode";
  public static final String INITPARAM_KEY_ExecFrameCode = "ExecFrameCode";
  private String fUniverseCode;

  private String fExecFrameCode;

  protected IUniverse fUniverse;
  protected IExecFrameHttpServlet fExecFrame;

  /**
   * Explicit universe et execFrame a declarer avant init
   *
   * @return this
   */
  public UniverseServletBase setUniverse(IUniverse pUniverse, IExecFrameHttpServlet pExecFrame) {
    fUniverse = pUniverse;
    fExecFrame = pExecFrame;
    return this;
  }

  /**
   * Pour une servlet classique, authenitication gérée par l'auth connector de l'execFrame par defaut
   *
   * @return user
   */
  protected IUser xOpenAuthSession(HttpServletRequest pRequest, HttpServletResponse pResponse, IExecFrameHttpServlet pExecFrame, boolean pBuildFailedResp) throws Exception {
    IAuthConnector vAuthConnector = pExecFrame.getAuthConnector();
    IUser vUser;
    // With no auth connector, the universe's anonymous user is used. If there is none, the request
    // fails with an exception.
    if (vAuthConnector == null) {
      vUser = pExecFrame.getUniverse().getUserMgr().getAnonymousUser();
      if (vUser == null) {
        throw new ScException("No AuthConnector declared in execFrame '" + pExecFrame.getCode() + "' and UserMgr do not allowed anonymous account in universe '"
          + pExecFrame.getUniverse().getUniverseCode() + "'.");
      }
    } else {
      vUser = vAuthConnector.openAuthenticatedSession(pRequest, pResponse, pExecFrame, pBuildFailedResp);
    }
    // On enregistre quand même le user dans la session du thread
    ThreadUser.setUser(vUser);
    // Si maintenance Mode et non admin avec la perm idoine, on stope la requête et renvoie le msg
    IExecFrameHttpServlet.HttpMaintenanceMode vMaintenance = pExecFrame.getMaintenanceMode();
    // The user is put on the thread before this check, and the permission test takes no user
    // argument. A null user is always refused during maintenance.
    if (vMaintenance != null && (vUser == null || !pExecFrame.getUniverse().hasPermission(vMaintenance.fPerm))) {
      pResponse.setStatus(vMaintenance.fReturnHtppCode);
      pResponse.setContentType("application/json; charset=UTF-8");
      try (Writer vW = SenderHttpResponseBase.getWriterUTF8(pResponse)) {
        new JsonSerializer(vW).startObject().key("maintenanceMsg").val(vMaintenance.fMsg).endObject();
      }
      // The body is {"maintenanceMsg": ...} with the configured status. Callers take null as "stop
      // here".
      return null;
    }
    return vUser;
  }

  /**
   * Pour une servlet classique, authenitication gérée par l'auth connector de l'execFrame par defaut
   */
  protected void xCloseAuthSession(IUser pUser, HttpServletRequest pRequest, HttpServletResponse pResponse, IExecFrameHttpServlet pExecFrame) throws Exception {
    try {
      IAuthConnector vAuthConnector = pExecFrame.getAuthConnector();
      if (vAuthConnector != null) {
        vAuthConnector.closeAuthenticatedSession(pUser, pRequest, pResponse, pExecFrame);
      }
    } finally {
      // The thread user is cleared even when the connector's close throws.
      ThreadUser.setUser(null);
    }
  }

  /**
   * Peut être redéfinie pour ajouter si besoin une autre méthode de recherche du bon univers
   */
  @SuppressWarnings("unchecked")
  protected IUniverse xLookForUniverse(String pUniverseCode) throws Exception {
    // Universes are shared through the "ScUniverses" servlet context attribute.
    final Map<String, IUniverse> vMap = (Map<String, IUniverse>) fConfig.getServletContext().getAttribute("ScUniverses");
    if (vMap == null || vMap.isEmpty()) {
      throw LogMgr.newException("Universe '%s' not found.", pUniverseCode);
    }
    if (pUniverseCode != null) {
      final IUniverse vUniverse = vMap.get(pUniverseCode);
      if (vUniverse != null) {
        return vUniverse;
      }
    }
    // An unknown or null code falls back to the first universe of the map. For example, code "a"
    // with a map holding only "b" returns "b"'s universe. The map implementation decides which
    // entry comes first.
    return vMap.values().stream().findFirst().orElse(null);
  }

  /**
   * Peut être redéfinie pour ajouter si besoin une autre méthode de recherche de l'execFrame
   */
  protected IExecFrameHttpServlet xLookForExecFrame(IUniverse pUniverse) throws Exception {
    // The execFrame is optional. Without an "ExecFrameCode" init parameter this returns null.
    if (fExecFrameCode == null) {
      return null;
    }
    IExecFrameHttpServlet vExecFrame = (IExecFrameHttpServlet) pUniverse.getExecFrame(fExecFrameCode);
    if (vExecFrame == null) {
      throw LogMgr.newException("ExecFrame '%s' not found in '%s' universe.", fExecFrameCode, pUniverse.getUniverseCode());
    }
    return vExecFrame;
  }

  @Override
  public void init(ServletConfig pConfig) throws ServletException {
    super.init(pConfig);
    // Lookup is skipped only when both were injected. If only one was set, both are looked up and
    // overwritten.
    if ((fUniverse != null) && (fExecFrame != null)) {
      return;
    }
    // Recherche de l'univers
    fUniverseCode = pConfig.getInitParameter(INITPARAM_KEY_UniverseCode);
    // The servlet's own init parameter wins. The context-wide parameter is the fallback.
    if (fUniverseCode == null) {
      fUniverseCode = pConfig.getServletContext().getInitParameter(INITPARAM_KEY_UniverseCode);
    }
    // Recherche de l'execFrame (Optionnel)
    fExecFrameCode = pConfig.getInitParameter(INITPARAM_KEY_ExecFrameCode);
    try {
      fUniverse = xLookForUniverse(fUniverseCode);
      fExecFrame = xLookForExecFrame(fUniverse);
    } catch (Exception e) {
      // Lookup failures are logged, not rethrown. Init then completes with fUniverse or fExecFrame
      // possibly null.
      LogMgr.publishException(e, "Init servlet failed : " + pConfig.getServletName());
    }
  }

}

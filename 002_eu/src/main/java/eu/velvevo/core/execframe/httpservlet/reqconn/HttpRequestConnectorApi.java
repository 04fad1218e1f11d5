package eu.velvevo.core.execframe.httpservlet.reqconn;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.dialog.Context;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.core.execframe.httpservlet.HttpRequestConnectorBase;
import eu.velvevo.core.execframe.httpservlet.IReaderHttpRequest;
import eu.velvevo.core.execframe.httpservlet.ISenderHttpResponse;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * Description : Connecteur de requéte Servlet/HTTP 'standard'.<br/>
 * Le connecteur porte le paramétrage des diverses méthodes de lecture/écriture HTTP.
 */
public class HttpRequestConnectorApi extends HttpRequestConnectorBase {

  /**
   * Request parameter names read only when the reader does not fully handle initialisation.
   */
  public static final String PARAM_PARAM = "param"; // HTTP -> Dialog
  public static final String PARAM_CDACTION = "cdaction"; // HTTP -> Dialog

  /**
   * Le connecteur expose par service un lecteur/écrivain de requete/réponse HTTP. Voir puis 'initDialogFromServlet' pour le détail de la
   * procédure d'initalisation.
   *
   * @see SvcConnector
   */
  protected Map<String, SvcConnector> fSvcConnectors = new HashMap<String, SvcConnector>();


  /**
   * Lecteur/écrivain de Request/réponse HTTP. Le lecteur et l'écrivain sont susceptibles d'être initialisés correctement si le dialog ou
   * le service les initialise. Voir puis 'initDialogFromServlet' pour le détail de l'initalisation.
   *
   */
  public static class SvcConnector {
    /**
     * Key of this connector in fSvcConnectors, set by getOrCreateSvcConnector.
     */
    public String fSvcCode;
    public IReaderHttpRequest fReader;
    public ISenderHttpResponse fSender;
  }

  @Override
  public ISvcDialog createDialogFromServlet(IService pService, IUser pUser, HttpServletRequest pReq, String pResidualPath, HttpServletResponse pResp) throws Exception {
    // La context exec frame
    ISvcDialog vDialog = pService.newDialog();
    // Each request gets a fresh Context carrying the user and this exec frame. It is set before
    // xInitDialog so initialisers can use it.
    Context vContext = new Context();
    vContext.setContextUser(pUser);
    vContext.setContextExecFrame(fExecFrame);
    vDialog.setContext(vContext);
    // On charge tous les paramètres
    vDialog = xInitDialog(pUser, pReq, vDialog, pResidualPath, pResp);
    return vDialog;

  }

  /**
   * <p>
   * Initialise le dialogue à partir d'une Servlet Request.
   * L'interface {@link IReaderHttpRequest} est initaliser soit dans le configuration par code soit par le dialogue directement.
   * Si l'initialisation des paramètres du dialogue reste incompléte, on initlise les param non renseignés avec les paramètres
   * statiques ({@link #PARAM_CDACTION}, {@link #PARAM_PARAM}} de la requéte.
   *<p/>
   * Renvoie null pour stopper le traitement de la requete (par exemple si le contrôle CSRF échoue).
   */
  protected ISvcDialog xInitDialog(IUser pUser, HttpServletRequest pReq, ISvcDialog pDialog, String pResidualPath, HttpServletResponse pResp) throws Exception {
    // On recherche le lecteur de la requéte associé à ce service
    IService vSvc = pDialog.getService();
    // A service can be called through this frame only if a connector is registered for its code.
    // Otherwise checkConnector throws.
    SvcConnector vSvcConnector = fSvcConnectors.get(vSvc.getSvcCode());
    checkConnector(vSvc, vSvcConnector);
    // On crée (ou réutilise)
    Object vInitializer = pDialog.getParamsInitializer(fExecFrame, vSvcConnector != null ? vSvcConnector.fReader : null);
    // The static cdaction and param are applied before the reader runs, so a partial reader can
    // overwrite them. An absent request parameter sets null.
    IReaderHttpRequest vReaderHttpRequest = null;
    // An initialiser that is not an IReaderHttpRequest is ignored, and the dialog then gets only
    // the static parameters.
    if (vInitializer != null && vInitializer instanceof IReaderHttpRequest) { // Si le dialog n'a pas explicitement spécifié d'initialiseur,
                                                                              // c'est le service qui en fait office
      vReaderHttpRequest = (IReaderHttpRequest) vInitializer;
    }
    // Si on a pas de lecteur ou qu'il ne fait pas tout le boulot
    if (vReaderHttpRequest == null || !vReaderHttpRequest.isInitFromServletFullyHandled()) {
      // On charge d'abbord les paramètres statiques issues de la requete
      pDialog.setCdAction(pReq.getParameter(PARAM_CDACTION));
      pDialog.setParam(pReq.getParameter(PARAM_PARAM));
    }
    // A GET (or HEAD) runs only the actions that the reader lets through, without a reader the
    // dialog's SafeCdAction.
    boolean vRestrictGet = fRestrictGetMethod && ("GET".equals(pReq.getMethod()) || "HEAD".equals(pReq.getMethod()));
    if (vReaderHttpRequest != null) {
      vReaderHttpRequest.initDialogFromServlet(pDialog, pReq, pResidualPath);
      if (vRestrictGet)
        vReaderHttpRequest.restrictOnGetMethod(pDialog);
      // The CSRF check comes after the reader has filled the dialog, since isCsrfGuardNeeded
      // receives the initialised dialog. Without a reader, no check is made.
      if(vReaderHttpRequest.isCsrfGuardNeeded(pDialog)) {
        // Returning null makes handleRequest skip execution and the response.
        if(!fExecFrame.checkCsrf(pReq, pResp))
          return null;
      }
    } else if (vRestrictGet) {
      ReaderParamsBase.checkCdActionOnGetMethod(pDialog);
    }
    return pDialog;
  }

  protected void checkConnector(IService pSvc, SvcConnector pSvcConnector) {
    if (pSvcConnector == null) {
      throw LogMgr.newException("Call service '" + pSvc.getSvcCode() + "' is not allowed in this execFrame '" + fExecFrame.getCode() + "'");
    }
  }

  /**
   * <p>
   * Envoie le résultat du Dialog à la servlet Response.
   */
  @Override
  public void sendResponse(IDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    try {
      // A dialog that is not an ISvcDialog gets no default sender and must supply its own result.
      SvcConnector vSvcConnector = pDialog instanceof ISvcDialog ? fSvcConnectors.get(((ISvcDialog) pDialog).getService().getSvcCode()) : null;
      Object vDialogResult = pDialog.getDialogResult(fExecFrame, vSvcConnector != null ? vSvcConnector.fSender : null);
      // A null result leaves the response untouched.
      if (vDialogResult != null) {
        if (!(vDialogResult instanceof ISenderHttpResponse)) {
          throw LogMgr.newException("Dialog result type unknown in ExecFrame %s : %s : %s", fExecFrame.getCode(), vDialogResult.getClass().toString(), vDialogResult);
        }
        // On indique au DialogResult de s'écrire !! (=> il faut passer la ServletRequest)
        ((ISenderHttpResponse) vDialogResult).sendDialogResult(pDialog, pRequest, pResponse);
      }
    } catch (Exception e) {
      // Adds the dialog to the failure message and rethrows it.
      throw LogMgr.addMessage(e, "Send dialog result failed for : %s", pDialog);
    }
  }

  @Override
  public FragmentSaxHandlerBase injectParams() {
    return new HttpRequestConnectorApiLoader(this);
  }

  /**
   * Creates the connector on first use. Later calls with the same code return that same instance.
   */
  public SvcConnector getOrCreateSvcConnector(String pSvcCode) {
    SvcConnector vResult = fSvcConnectors.get(pSvcCode);
    if(vResult == null) {
      vResult = new SvcConnector();
      vResult.fSvcCode = pSvcCode;
      fSvcConnectors.put(pSvcCode, vResult);
    }
    return vResult;
  }
}

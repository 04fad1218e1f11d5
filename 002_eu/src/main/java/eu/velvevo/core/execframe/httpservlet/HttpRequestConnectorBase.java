package eu.velvevo.core.execframe.httpservlet;

import eu.velvevo.commons.main.ServletBase;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * Description : Connecteur d'une requéte venant d'une servlet : génére partiellement les paramètres d'initialisation du Dialog.
 * Isole les intéractions d'un méchanisme réseau (http).
 *
 * La conversion de la requéte HTTP se fait en 2 phases successives :
 *
 * 1- génération partiel des paramètres du dialogue en fonction du Dialog (l'ExecFrame est lui-même générique). Il y a 4 cas :
 * - Dialog générique : paramètres extrait d'un contenu XML reçu dans le corps de la requéte.
 * - Dialog non-spécifique / service standard (cdAction, param=code service) : le service est choisi en fonction du paramètre d'appel 'param'
 * (qui code le service demandé).
 * - Dialog spécifique / service standard (sous-classe de Dialog pointant vers un service standard : cdAction = constante, param =
 * initialisation statique).
 * - Dialog spécifique / service spécifique (sous-classe Dialog pointant vers un service spécifique du Universe : cdAction = constante,
 * param = code du service local). Ce cas est particulier : il ne défini rien et délégue à l'interface d'initialisation du service.
 *
 * => la méthode chainable xInitDialog applique toujours les paramètres statiques (PARAM_CDACTION, PARAM_PARAM) si le dialogue n'a pas
 * explicitement précisé d'initialiseur. Ce qui implique que l'initialiseur dialogue/service doit être capable de fonctionner
 * indépendamment des cd action et param.
 *
 *
 * 2- Initialisaiton finalisant les paramètres du dialogue en fonction du Service. Les services peuvent appliquer les mécanismes
 * suivants :
 * - Protocole standard action('cd'), param(*)
 * - Protocole standard action('cd'), param('cd')
 * - Serlvet REST : pas de cdAction et/ou param (= null)
 */
public abstract class HttpRequestConnectorBase implements IHttpRequestConnector {

  protected IExecFrameHttpServlet fExecFrame = null;
  protected CorsHandler[] fCors;

  @Override
  public void setExecFrame(IExecFrameHttpServlet pExecFrame) {
    fExecFrame = pExecFrame;
  }

  @Override
  public void handleRequest(IService pService, IUser pUser, HttpServletRequest pRequest, String pResidualPath, HttpServletResponse pResp) {
    // Every failure from creating, running or answering the dialog leaves as a TunneledException,
    // because this override declares no checked exceptions.
    try {
      // On initialise le dialog
      ISvcDialog vDialog = createDialogFromServlet(pService, pUser, pRequest, pResidualPath, pResp);
      // A null dialog means creation already stopped the request, for example after a failed CSRF
      // check. Nothing is executed or sent then.
      if (vDialog != null) {
        // On fait exécuter le dialog : s'il y a quelquechose d'initialisé
        IDialog vDialogResult = vDialog.executeDialog();
        // On renvoie le dialog au client
        sendResponse(vDialogResult, pRequest, pResp);
      }
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void consumeRequest(HttpServletRequest pReq, HttpServletResponse pResp, IUser pUser, String pResidualPath) throws Exception {
    // Non géré ici
    ServletBase.setHeaderNoCache(pResp);
    // Answers 204 with an empty, uncached text body. The request content is not read here.
    pResp.setStatus(HttpServletResponse.SC_NO_CONTENT);
    pResp.setContentType("text/plain");
    pResp.setContentLength(0);
  }

  @Override
  public void handleOptions(HttpServletRequest pReq, HttpServletResponse pResp, IService pService, String pResidualPath) {
    ServletBase.setHeaderNoCache(pResp);
    // Without configured CORS handlers, a preflight receives only the no-cache headers.
    if(fCors == null) return;
    String vOrigin = pReq.getHeader("Origin");
    if(vOrigin != null) {
      // The first handler that accepts the preflight ends the loop, so the order of fCors sets
      // precedence.
      for(CorsHandler vCorsHandler : fCors) {
        if(vCorsHandler.handlePreflightRequest(vOrigin, pReq, pResp, pService,pResidualPath))
          return;
      }
    }
  }

  protected abstract ISvcDialog createDialogFromServlet(IService pService, IUser pUser, HttpServletRequest pReq, String pResidualPath, HttpServletResponse pResp) throws Exception;

  protected abstract void sendResponse(IDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResp) throws Exception;

  @Override
  public IUser handleCors(HttpServletRequest pReq, IUser pUser, HttpServletResponse pResp, IService pService, String pResidualPath) {
    if(fCors != null) {
      String vOrigin = pReq.getHeader("Origin");
      // Unlike handleOptions, handlers run even when the Origin header is absent, so each must
      // accept a null origin.
      for(CorsHandler vCorsHandler : fCors) {
        if(vCorsHandler.handleRequest(vOrigin, pReq, pResp, pService, pResidualPath)) {
          // Si la rep a été envoyé on stoppe le traitement
          if(pResp.isCommitted()) {
            // Null tells the caller that the handler already committed the response and processing
            // must stop.
            return null;
          } else {
            // Sinon on s'assure qu'il n'y a aucun rôle écrit en dur dans le contexte
            return vCorsHandler.overrideUserRoles(pUser);
          }
        }
      }
    }
    // No handler claimed the request, so the user passes through unchanged.
    return pUser;
  }

  public void setCorsList(CorsHandler[] pCors) {
    this.fCors = pCors;
  }
}

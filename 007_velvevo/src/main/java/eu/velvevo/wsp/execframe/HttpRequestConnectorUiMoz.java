package eu.velvevo.wsp.execframe;

import com.velvevo.m.bdp.context.ContextWsp;
import com.velvevo.m.bdp.context.ICtxAdapterWsp;

import eu.velvevo.commons.main.ServletBase;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.core.execframe.httpservlet.reqconn.HttpRequestConnectorWeb;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Envoie les évènements de changements dans les différents workspaces sous une forme textuelle.<br/>
 * Suivant la version du/des Wsps, on identifie les uris à mettre à jour avec leur évènement.
 *
 */
public class HttpRequestConnectorUiMoz extends HttpRequestConnectorWeb {

  /**
   * Size budget for the scEvents header; the scEvents body request allows 64 KB instead.
   */
  public static int    sEventsMaxLengthHeader       = 1024;

  /**
   * Identifiant du client.
   */
  public static final String HTTP_SCCLIENTID       = "scClientId";

  /**
   * Liste des workspaces réclamés par le client.
   */
  public static final String HTTP_SCWSPS           = "scWsps";

  /**
   * C'est la partie indiquée par le client.
   */
  public static final String HTTP_SCEVENTS         = "scEvents";

  /**
   * Indique qu'un wsp n'est plus suivi pour le client.
   */
  public static final String OUTOFWATCH            = "outOfWatch";

  /*Valeurs possibles pour "outOfWatch"*/
  public static final String OUTOFWATCH_CONNRENEWED= "connRenewed";
  public static final String OUTOFWATCH_WSPRENEWED = "wspRenewed";

  /**
   * Gestionnaire des clients
   */
  protected ClientMgr         fClientMgr           = new ClientMgr();

  @Override
  public ISvcDialog createDialogFromServlet(IService pService, IUser pUser, HttpServletRequest pReq, String pResiduPath) throws Exception {
    ISvcDialog vDialog = pService.newDialog();

    // vClient is null when the scClientId header is missing or empty; the context then gets id -1.
    Client vClient = initClient(pReq);

    // Etablit le contexte général d'interaction via http.
    // Ce contexte pourra être utilisé par les classes dispatchers pour retrouver des informations
    // sur la requête http en cours.
    ContextWsp vContext = new ContextWsp(vClient != null ? vClient.getClientId() : -1, vClient);
    vContext.setContextUser(pUser);
    vContext.setContextExecFrame(fExecFrame);
    vDialog.setContext(vContext);

    // Initialise le dialog.
    xInitDialog(pUser, pReq, vDialog, pResiduPath);
    return vDialog;
  }

  /**
   * "?" asks for a new client. An id that is unknown, for example one already purged, also gets a
   * new client, and the request is flagged so the response reports every wsp as renewed.
   */
  protected Client initClient(HttpServletRequest pReq) {
    Client vClient = null;
    String vClientIdReq = pReq.getHeader(HTTP_SCCLIENTID);
    if(vClientIdReq != null && vClientIdReq.length() > 0) {
      if(vClientIdReq.equals("?")) {
        vClient = fClientMgr.createNewClient();
      } else if(vClientIdReq.length() > 0) {
        vClient = fClientMgr.getClient(vClientIdReq);
        if(vClient == null) {
          vClient = fClientMgr.createNewClient();
          pReq.setAttribute("scClientIdRenewed", Boolean.TRUE);
        }
      }
    }
    return vClient;
  }

  @Override
  public void sendResponse(IDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    IContext vContext = pDialog.getContext();
    ICtxAdapterWsp vWspContext = vContext.getAdapted(ICtxAdapterWsp.class);

    // scWspResp=no suppresses the event header for this request.
    String vNoScResp = pRequest.getParameter("scWspResp");
    if(vNoScResp == null || !vNoScResp.equals("no")) {
      // On recherche la version de chaque instance de service BdP
      Client vClient = (Client)vWspContext.getClient();
      if(vClient != null) {
        // The id is sent on every response so that the client learns a renewed id.
        pResponse.setHeader(HTTP_SCCLIENTID, vClient.getClientUniversalId());
        // Permet de créer le header.
        StringBuilder vSb = PoolBuffers.popStringBuilder();
        if(pRequest.getAttribute("scClientIdRenewed") != null) {
          // Si le client a perdu son id, alors on suppose que le client ne possède plus de versions en cache, on ne demande que de nous communiquer les dernières version posibles.
          vClient.fillUriEventsForRenewedId(fExecFrame, pRequest.getHeader(HTTP_SCWSPS), fClientMgr, vSb);
        } else {
          vClient.fillUriEvents(fExecFrame, pRequest.getHeader(HTTP_SCWSPS), fClientMgr, vSb, sEventsMaxLengthHeader);
        }
        // The header is added only when there are events; the pooled builder is released in both
        // branches.
        if(vSb.length() > 0) {
          pResponse.addHeader(HTTP_SCEVENTS, PoolBuffers.getStringAndFreeStringBuilder(vSb));
        } else {
          PoolBuffers.freeStringBuilder(vSb);
        }
      }
    }
    // Headers are set before delegating, since a servlet response ignores header changes once
    // committed.
    super.sendResponse(pDialog, pRequest, pResponse);
  }

  @Override
  public void consumeRequest(HttpServletRequest pReq, HttpServletResponse pResp, IUser pUser, String pResidualPath) throws Exception {
    // Event polling responses must never be served from a cache.
    ServletBase.setHeaderNoCache(pResp);

    // Only the scEvents residual path is served; anything else gets a 404.
    if(pResidualPath.equals(HTTP_SCEVENTS)) {
      Client vClient = initClient(pReq);
      // On recherche la version de chaque instance de service BdP
      if(vClient != null) {
        pResp.setHeader(HTTP_SCCLIENTID, vClient.getClientUniversalId());
        StringBuilder vSb = PoolBuffers.popStringBuilder();
        if(pReq.getAttribute("scClientIdRenewed") != null) {
          // Si le client a perdu son id, alors on suppose que le client ne possède plus de versions en cache, on ne demande que de nous communiquer les dernières version posibles.
          vClient.fillUriEventsForRenewedId(fExecFrame, pReq.getHeader(HTTP_SCWSPS), fClientMgr, vSb);
        } else {
          vClient.fillUriEvents(fExecFrame, pReq.getHeader(HTTP_SCWSPS), fClientMgr, vSb, 1024 * 64);
        }
        pResp.setContentType("text/plain; charset=UTF-8");
        if(vSb.length() > 0) {
          try (Writer vW = SenderHttpResponseBase.getWriterUTF8(pResp)) {
            vW.append(vSb);
          }
        } else {
          // When there are no events, an empty body is sent with an explicit zero length.
          pResp.setContentLength(0);
        }
        PoolBuffers.freeStringBuilder(vSb);
      }
    } else {
      pResp.setStatus(HttpServletResponse.SC_NOT_FOUND);
    }
  }

  @Override
  public FragmentSaxHandlerBase injectParams() {
    return new HttpRequestConnectorUiMozLoader(this);
  }

}

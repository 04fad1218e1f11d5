package eu.velvevo.orient.service.adminodb;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * Sender (gestion de la réponse) pour le service de consultation/correction d'un record dans la base servant d'administration d'une base OrientDb.
 * </p>
 **/
public class SvcAdminOdbSender extends SenderHttpResponseBase {

  public static final SvcAdminOdbSender SINGLETON = new SvcAdminOdbSender();

  /**
   * Envoie de la réponse du dialog ou autre chose lorsque cela est nécessaire.<br/>
   * Le dialog ou autre chose doit déjà avoir exécutée l'action demandée, le sender ne fait qu'envoyer la réponse.
   * 
   * @param pDialog le dialog.
   * @param pReq la requête.
   * @param pResp la réponse servlet.
   * @throws Exception en cas d'erreur.
   */
  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcAdminOdbDialog vDialog = (SvcAdminOdbDialog)pDialog;
    // A set message replaces any action output. Info maps to 200, Warning to 503 and every other
    // type to 500, so a failed Browse returns the error instead of an export.
    if(vDialog.getMessageException() != null) {
      if(vDialog.getMessageException().getMsgType() == ILogMsg.LogType.Info)
        sendMsgWithStatus(200, vDialog.getMessageException(), pResp);
      else
        if(vDialog.getMessageException().getMsgType() == ILogMsg.LogType.Warning)
          sendMsgWithStatus(503, vDialog.getMessageException(), pResp);
        else
          sendError500(vDialog.getMessageException(), pResp);
    } else {
      String vCdAction = vDialog.getCdAction();

      if(vCdAction.equals(SvcAdminOdbDialog.CDACTION_Browse)) {
        pResp.setContentType("text/xml; charset=UTF-8");
        vDialog.executeBrowse(pResp.getOutputStream());
        // Output is closed only after the export has written its closing element.
        pResp.getOutputStream().close();

      } else if(vCdAction.equals(SvcAdminOdbDialog.CDACTION_Info)) {
        pResp.setContentType("text/plain; charset=UTF-8");
        vDialog.buidInfos(pResp.getWriter());
        pResp.getWriter().close();

      } else if(vCdAction.equals(SvcAdminOdbDialog.CDACTION_ListBlobs)) {
        pResp.setContentType("text/plain; charset=UTF-8");
        vDialog.listBlobs(pResp.getWriter());
        pResp.getWriter().close();
        
      } else {
        // Other actions were fully performed by the dialog, so only an empty 200 is sent.
        pResp.setStatus(200);
        pResp.setContentType("text/plain; charset=UTF-8");
        pResp.setContentLength(0);
      }
    }
  }
}

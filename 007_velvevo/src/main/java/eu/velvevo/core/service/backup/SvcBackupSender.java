/*
 * Writes the JSON reply for a backup service dialog, choosing the content by the dialog's action
 * code. The reply is a list of backup infos, one backup, restore or delete info object, or an
 * error object with a matching HTTP status. xSendDialogResult picks the branch and calls
 * writeError when the dialog holds no matching info. For the add and delete actions it can block
 * the request thread, polling the info status. The writer is closed after the branch returns
 * normally.
 */
package eu.velvevo.core.service.backup;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcBackupSender extends SenderHttpResponseBase {

  /**
   * Shared instance; the class declares no instance fields, so one object can serve every request.
   */
  public static final SvcBackupSender SINGLETON = new SvcBackupSender();

  /**
   * The delete branch reads this request parameter; when Options.isTrue accepts it, the reply
   * waits until the delete is no longer pending.
   */
  public static final String      PARAM_waitForCompletion               = "waitForCompletion";

  @Override
  protected void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcBackupDialog vDialog = (SvcBackupDialog) pDialog;
    String vCdAction = vDialog.getCdAction();
    // The header is set before any body is written.
    pResp.setContentType("application/json; charset=UTF-8");
    Writer vWriter = getWriterUTF8(pResp);
    IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
    if (vCdAction.equals(SvcBackupDialog.CDACTION_ListBackups)) {
      // Each backup info writes its own JSON element into the array, so an empty list gives [].
      vJsonWriter.startArray();
      for (IBackupInfo vBackupInfo : vDialog.getBackupInfoList()) {
        vBackupInfo.writeJson(vJsonWriter);
      }
      vJsonWriter.endArray();
    } else
    // Démarrage d'un backup
    if (vCdAction.equals(SvcBackupDialog.CDACTION_AddBackup)) {
      if (vDialog.getBackupInfo() != null) {
        // On laisse un peu de temps au début des opérations de backup (1ère écriture physique)
        int vCount = 0;
        // Because && short-circuits, vCount only grows while the status is building; values 0 to
        // 19 pass, so there are at most 20 one-second sleeps before the current status is written,
        // whatever it is.
        while (vDialog.getBackupInfo().getBackupStatus() == IBackupInfo.EBackupStatus.building && vCount++ < 20) {
          Thread.sleep(1000);
        }
        vDialog.getBackupInfo().writeJson(vJsonWriter);
      } else {
        // A null backup info means the dialog started no session; the reply is 409.
        writeError(pResp, vJsonWriter, 409, "An other restore or backup session is pending");
      }
    } else
    // Infos du dernier backup
    if (vCdAction.equals(SvcBackupDialog.CDACTION_GetLastAddBackupInfo) || vCdAction.equals(SvcBackupDialog.CDACTION_GetBackupInfo)) {
      if (vDialog.getBackupInfo() != null) {
        vDialog.getBackupInfo().writeJson(vJsonWriter);
      } else {
        writeError(pResp, vJsonWriter, 404, "No backup session found");
      }
    } else
    // Restore d'un backup
    if (vCdAction.equals(SvcBackupDialog.CDACTION_RestoreBackup)) {
      if (vDialog.getRestoreInfo() != null) {
        vDialog.getRestoreInfo().writeJson(vJsonWriter);
      } else {
        writeError(pResp, vJsonWriter, 409, "An other restore or backup processing is pending");
      }
    } else
    // Informations du restore
    if (vCdAction.equals(SvcBackupDialog.CDACTION_GetLastRestoreInfo)) {
      if (vDialog.getRestoreInfo() != null) {
        vDialog.getRestoreInfo().writeJson(vJsonWriter);
      } else {
        writeError(pResp, vJsonWriter, 404, "No restore session found");
      }
    } else
      // Demande d'effacer une sauvegarde
      if (vCdAction.equals(SvcBackupDialog.CDACTION_DeleteBackup) || vCdAction.equals(SvcBackupDialog.CDACTION_GetLastDeleteBackupInfo)) {
        if (vDialog.getDeleteBackupInfo() != null) {
          // Only a pending delete causes any waiting; other statuses are written at once.
          if (vDialog.getDeleteBackupInfo().getDeleteBackupStatus() == IDeleteBackupInfo.EDeleteBackupStatus.pending) {
            // Si waitForCompletion est vrai, on attend que le process soit terminé avant d'envoyer une réponse.
            if (Options.isTrue(pReq.getParameter(PARAM_waitForCompletion))) {
              // There is no limit on the number of 100 ms polls; the loop ends only when the
              // status changes.
              while (vDialog.getDeleteBackupInfo().getDeleteBackupStatus() == IDeleteBackupInfo.EDeleteBackupStatus.pending) {
                Thread.sleep(100);
              }
            } else {
              // Without waitForCompletion there is one fixed one-second pause, and the status
              // written may still be pending.
              Thread.sleep(1000);
            }
          }
          vDialog.getDeleteBackupInfo().writeJson(vJsonWriter);
        } else {
          writeError(pResp, vJsonWriter, 404, "No delete backup session found");
        }
      } else {
        // Any action code not matched above gets 400.
        writeError(pResp, vJsonWriter, 400, "Code action unknown");
      }
    // Closing the writer flushes the JSON into the response.
    vWriter.close();
  }

  /**
   * Sets the status before writing {"status": code, "error": message}; it must be the only thing
   * written to the serializer, as it is in each branch above.
   */
  protected void writeError(HttpServletResponse pResp, IJsonSerializer pJson, int pCode, String pMsg) throws Exception {
    pResp.setStatus(pCode);
    pJson.startObject();
    pJson.key("status").valNumber(pCode);
    pJson.key("error").valString(pMsg);
    pJson.endObject();
  }
}

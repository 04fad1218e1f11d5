/*
 * Writes an SvcAvatarDialog's outcome to the HTTP response. GetAvatar and TryMyAvatar send the
 * avatar file with the service's content type and the file's length. Every other action gets only
 * a 204 status. With no file, GetAvatar falls back to the service's default avatar bytes or to
 * 204, while TryMyAvatar answers 500. Any exception is logged and turned into a 500 status.
 */
package eu.velvevo.core.service.avatar;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcAvatarSender extends SenderHttpResponseBase {

  public static final SvcAvatarSender SINGLETON = new SvcAvatarSender();
  
  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcAvatarDialog vDialog = (SvcAvatarDialog) pDialog;
    String vCdAction = vDialog.getCdAction();
    try {
      if(vCdAction.equals(SvcAvatarDialog.CDACTION_GetAvatar) || vCdAction.equals(SvcAvatarDialog.CDACTION_TryMyAvatar)) {
        Path vAvatar = vDialog.getAvatar();
        if(vAvatar != null) {
          pResp.setContentType(vDialog.getService().getAvatarContentType());
          // The length is set from the file size before streaming, so the response carries an
          // exact Content-Length.
          pResp.setContentLengthLong(Files.size(vAvatar));
          try (OutputStream vOut = pResp.getOutputStream()) {
            StreamUtils.write(Files.newInputStream(vAvatar), vOut);
          }
        } else if (vCdAction.equals(SvcAvatarDialog.CDACTION_TryMyAvatar)) {
          sendSimpleStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, pResp);
        } else {
          // The default avatar is held as bytes by the service; when it is null the reply is 204
          // with no body.
          byte[] vDefault = vDialog.getService().getDefaultAvatar();
          if(vDefault != null) {
            pResp.setContentType(vDialog.getService().getAvatarContentType());
            pResp.setContentLengthLong(vDefault.length);
            pResp.getOutputStream().write(vDefault);
          } else {
            sendSimpleStatus(HttpServletResponse.SC_NO_CONTENT, pResp);
          }
        }
      } else {
        sendSimpleStatus(HttpServletResponse.SC_NO_CONTENT, pResp);
      }
    } catch (Exception e) {
      // Only the status is set here; if part of the body was already written and the response
      // committed, this status no longer reaches the client.
      pResp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      LogMgr.publishException(e);
    }
  }

}

/*
 * Writes the outcome of a remote-content dialog as UTF-8 JSON. GetResDesc lets the service fill a
 * description from the dialog parameter. The URL actions serialise the matching dialog result as a
 * JSON array. Other actions write no body. Any exception is logged and answered with status 500.
 */
package eu.velvevo.core.service.remotecontent;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcRemoteContentSender extends SenderHttpResponseBase {
  /**
   * Stateless shared instance, returned by the dialog as its default result handler when no page
   * result exists.
   */
  public static final SvcRemoteContentSender SINGLETON = new SvcRemoteContentSender();

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcRemoteContentDialog vDialog = (SvcRemoteContentDialog) pDialog;
    try {
      String vCdAction = vDialog.getCdAction();
      if (vCdAction.equals(SvcRemoteContentDialog.CDACTION_GetResDesc)) {
        pResp.setContentType("application/json; charset=UTF-8");
        try (Writer vWriter = getWriterUTF8(pResp)) {
          // The writer is closed by try-with-resources once the service has finished serialising.
          vDialog.getService().fillResDesc(vDialog.getParam(), new JsonSerializer(vWriter));
        }
      }
      else if (vCdAction.equals(SvcRemoteContentDialog.CDACTION_MigrateUrls)) {
        pResp.setContentType("application/json; charset=UTF-8");
        try (Writer vWriter = getWriterUTF8(pResp)) {
          new JsonSerializer(vWriter).valArray(vDialog.getMigratedUrls());
        }
      }
      else if (vCdAction.equals(SvcRemoteContentDialog.CDACTION_AliasUrls)) {
        pResp.setContentType("application/json; charset=UTF-8");
        try (Writer vWriter = getWriterUTF8(pResp)) {
          new JsonSerializer(vWriter).valArray(vDialog.getAliasedUrls());
        }
      }
      else if (vCdAction.equals(SvcRemoteContentDialog.CDACTION_CheckReachableUrls)) {
        pResp.setContentType("application/json; charset=UTF-8");
        try (Writer vWriter = getWriterUTF8(pResp)) {
          // Entries follow the order of the input URLs, one boolean per URL.
          new JsonSerializer(vWriter).valArray(vDialog.getReachableUrls());
        }
      }
    }
    catch (Exception e) {
      // Errors are logged and reported only through the status code, without an error body.
      pResp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      LogMgr.publishException(e);
    }
  }
}

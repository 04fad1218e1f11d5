/*
 * Turns a finished periodic launcher dialog into its HTTP answer. When the dialog carries a
 * message exception, the answer is a 500 built from it. Otherwise the service's frozen flag and
 * its launches are serialized as one JSON object, read live from the service when the answer is
 * sent.
 */
package eu.velvevo.core.service.periodic;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers the status of the launcher in JSON after every action:
 * {"frozen":false,"launchs":[{"code":"...","enabled":true,"nextDelay":ms}]} (nextDelay only for the
 * enabled launches). A Run that failed answers 500 with its error.
 */
public class SvcPeriodicLauncherSender extends SenderHttpResponseBase {

  public static final SvcPeriodicLauncherSender SINGLETON = new SvcPeriodicLauncherSender();

  @Override
  protected void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcPeriodicLauncherDialog vDialog = (SvcPeriodicLauncherDialog) pDialog;
    // Checked first, so a failed Run writes no JSON; the early return also skips setting the JSON
    // content type.
    if (vDialog.getMessageException() != null) {
      sendError500(vDialog.getMessageException(), pResp);
      return;
    }
    SvcPeriodicLauncher vSvc = vDialog.getService();
    pResp.setContentType("application/json; charset=UTF-8");
    // The try-with-resources block closes the writer only after the last endObject, which ends the
    // response body.
    try (Writer vWriter = getWriterUTF8(pResp)) {
      IJsonSerializer vJson = new JsonSerializer(vWriter);
      vJson.startObject();
      vJson.key("frozen").valBoolean(vSvc.isFrozen());
      vJson.key("launchs").startArray();
      for (SvcPeriodicLauncher.ILaunch vLaunch : vSvc.getLaunchs()) {
        vJson.startObject();
        vJson.key("code").valString(vLaunch.getCode());
        vJson.key("enabled").valBoolean(vLaunch.isEnabled());
        if (vLaunch.isEnabled())
          vJson.key("nextDelay").valNumber(vLaunch.getNextDelay());
        vJson.endObject();
      }
      vJson.endArray();
      vJson.endObject();
    }
  }
}

/*
 * Writes the state of a dialog's sync service as one JSON object with frozen, pending,
 * lastSynchInError (null when unknown) and cursorState, for example
 * {"frozen":false,"pending":true,"lastSynchInError":null,"cursorState":...}. The sender keeps no
 * state, so one shared instance serves all requests.
 */
package eu.velvevo.core.service.sync;

import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcSyncCSender extends SenderHttpResponseBase {

  public static final SvcSyncCSender SINGLETON = new SvcSyncCSender();

  @Override
  protected void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    // Only dialogs of type SvcSyncCDialogAbstract are accepted; any other type fails this cast.
    SvcSyncCDialogAbstract vDialog = (SvcSyncCDialogAbstract) pDialog;
    pResp.setContentType("application/json; charset=UTF-8");
    // try-with-resources closes the UTF-8 writer even if serialization fails.
    try (Writer vW = getWriterUTF8(pResp)) {
      JsonSerializer vJson = new JsonSerializer(vW);
      vJson.startObject();
      vJson.key("frozen").valBoolean(vDialog.getService().isFrozen());
      vJson.key("pending").valBoolean(vDialog.getService().isPending());
      Boolean isLastSynchInError = vDialog.getService().isLastSynchInError();
      if (isLastSynchInError != null) {
        vJson.key("lastSynchInError").valBoolean(isLastSynchInError);
      } else {
        vJson.key("lastSynchInError").valNull();
      }
      vJson.key("cursorState");
      // The cursor value is written as the engine holds it in memory.
      vDialog.getService().publishCursorState(vJson);
      vJson.endObject();
    }
  }
}

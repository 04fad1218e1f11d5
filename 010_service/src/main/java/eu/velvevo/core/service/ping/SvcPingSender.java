/*
 * Writes the HTTP reply for a ping dialog. An error on the dialog is sent with status 481 and its
 * message. The GetServerInfo action writes one JSON object with the application name, framework
 * version, two fixed build identifiers and, when on, the enhanced-security flag. Any other action
 * answers with a plain "ok".
 */
package eu.velvevo.core.service.ping;

import eu.velvevo.commons.initapp.ScFramework;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcPingSender extends SenderHttpResponseBase {

  public final static SvcPingSender SINGLETON = new SvcPingSender();

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcPingDialog vDialog = (SvcPingDialog) pDialog;
    if(vDialog.getError() != null) {
      // The dialog's error message goes out through the base-class helper with status 481.
      sendMsgWithStatus(481, vDialog.getError(), pResp);
    } else if (vDialog.getCdAction().equals("GetServerInfo")) {
      pResp.setContentType("text/plain; charset=UTF-8");
      Writer vWriter = getWriterUTF8(pResp);
      // The writer is closed in the finally block, so it is released even if serialization throws
      // part-way.
      IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
      try {
        vJsonWriter.startObject();
        vJsonWriter.key("serverName").valString(ScFramework.getAppName());
        vJsonWriter.key("serverVersion").valString(ScFramework.getFrameworkVersion());
        vJsonWriter.key("buildId").valString("202505080342");
        vJsonWriter.key("vcsRevision").valString("fcf227a687");
        // The flag is present only when enhanced security is on and is never written as false.
        if (ScSecurity.isEnhancedSecurity())
          vJsonWriter.key("enhancedSecurity").valBoolean(true);
        vJsonWriter.endObject();
      } finally {
        vWriter.close();
      }
    } else {
      // Every action other than GetServerInfo gets status 200 and "ok".
      pResp.setStatus(200);
      pResp.setContentType("text/plain; charset=UTF-8");
      getWriterUTF8(pResp).write("ok");
    }
  }

}

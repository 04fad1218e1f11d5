/*
 * Writes the HTTP response of a ping dialog, choosing the output from the dialog's error and
 * action. A dialog error is sent as a status message. "GetServerInfo" returns a JSON object
 * describing the server. "ReadLogs" subscribes a pipe to the log manager and streams log text to
 * the client until the pipe or the client connection ends. Any other action gets a plain "ok".
 */
package eu.velvevo.core.service.ping;

import eu.velvevo.commons.initapp.ScFramework;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcPingSender extends SenderHttpResponseBase {

  /**
   * The sender keeps no fields, so this one shared instance can serve every request.
   */
  public static final SvcPingSender SINGLETON = new SvcPingSender();

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    final SvcPingDialog vDialog = (SvcPingDialog) pDialog;
    if (vDialog.getError() != null) {
      // A dialog error takes precedence over the action: the message is sent with status 481 and
      // nothing else is written.
      sendMsgWithStatus(481, vDialog.getError(), pResp);
    } else {
      if (vDialog.getCdAction().equals("GetServerInfo")) {
        pResp.setContentType("text/plain; charset=UTF-8");
        final Writer vWriter = getWriterUTF8(pResp);
        final IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
        try {
          vJsonWriter.startObject();
          vJsonWriter.key("serverName").valString(ScFramework.getAppName());
          vJsonWriter.key("serverVersion").valString(ScFramework.getFrameworkVersion());
          vJsonWriter.key("minClientVersion").valString(ScFramework.getMinClientVersion());
          vJsonWriter.key("buildId").valString("20170630-1751-22");
          if (ScSecurity.isEnhancedSecurity()) {
            // The key is written only when enhanced security is on; it is never written as false.
            vJsonWriter.key("enhancedSecurity").valBoolean(true);
          }
          vJsonWriter.endObject();
        } finally {
          // Closing in finally ends the response even if serialization fails part way.
          vWriter.close();
        }
      } else if (vDialog.getCdAction().equals("ReadLogs")) {
        pResp.setContentType("text");
        // 1. Auto-sub
        final PipedReader vIn = new PipedReader();
        final PipedWriter vOut = new PipedWriter(vIn);

        // Subscribing before the banner is written means log lines produced meanwhile queue in the
        // pipe rather than being lost.
        LogMgr.subscribeAsString(vOut, false);
        try {
          char[] vBuf = PoolBuffers.popChars4096();

          pResp.getWriter().write("#####################################################################################\n");
          pResp.getWriter().write("#                                                                                   #\n");
          pResp.getWriter().write("#                                                                                   #\n");
          pResp.getWriter().write("#                                                                                   #\n");
          pResp.getWriter().write("#                                                                                   #\n");
          pResp.getWriter().write("#####################################################################################\n");
          pResp.getWriter().write("#                                                                                   #\n");
          pResp.getWriter().write("#################################### Start read logs ################################\n");
          pResp.getWriter().write("#                                                                                   #\n");
          pResp.getWriter().write("#####################################################################################\n");
          pResp.getWriter().write("#                                                                                   #\n");
          pResp.getWriter().write("#                                                                                   #\n");
          pResp.getWriter().write("#                                                                                   #\n");
          pResp.getWriter().write("#                                                                                   #\n");
          pResp.getWriter().write("#####################################################################################\n");
          pResp.getWriter().flush();

          // 2. Read & send (check error -> maybe a disconnection)
          for (int vRead = vIn.read(vBuf); vRead >= 0 && !pResp.getWriter().checkError(); vRead = vIn.read(vBuf)) {
            if (vRead > 0) {
              pResp.getWriter().write(vBuf, 0, vRead);
              // Flushing after each chunk pushes log lines to the client as they come instead of
              // waiting for the buffer to fill.
              pResp.flushBuffer();
            }
          }
          pResp.getWriter().close();
        } catch (Exception e) {
          LogMgr.removeException(e);
        } finally {
          // 3. Disconnection, se désouscrire
          LogMgr.unsubscribeAsString(vOut, false);
          // Unsubscribing first stops the log manager from writing into the pipe before its two
          // ends are closed.
          vOut.close();
          vIn.close();
        }

      } else {
        // Any other action gets status 200 and the body "ok".
        pResp.setStatus(HttpServletResponse.SC_OK);
        pResp.setContentType("text/plain; charset=UTF-8");
        getWriterUTF8(pResp).write("ok");
      }
    }
  }

}

/*
 * Turns the outcome of an admin server dialog into the HTTP response. A dialog error always wins
 * and yields a 500. Otherwise the action code picks the body: a JSON object describing the server,
 * a JSON map of trace points or of chrono points keyed by their code, or a plain "ok" for every
 * other action. Each JSON branch streams through a JsonSerializer over a UTF-8 writer, which
 * try-with-resources closes once the top-level object is ended.
 */
package eu.velvevo.core.service.adminServer;

import eu.velvevo.commons.initapp.ScFramework;
import eu.velvevo.commons.log.ChronoPoint;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import java.io.Writer;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcAdminServerSender extends SenderHttpResponseBase {

  /**
   * Shared instance; the class declares no instance fields, so one object can serve every request.
   */
  public static final SvcAdminServerSender SINGLETON = new SvcAdminServerSender();

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    // Only an SvcAdminServerDialog is accepted; any other dialog type fails here with
    // ClassCastException.
    SvcAdminServerDialog vDialog = (SvcAdminServerDialog) pDialog;
    String vCdAction = vDialog.getCdAction();
    // The error is checked before the action code, so a failed Update action reports its error
    // instead of listing state.
    if (vDialog.getError() != null) {
      sendError500(vDialog.getError(), pResp);
    } else if (vCdAction.equals("GetServerInfo")) {
      pResp.setContentType("application/json; charset=UTF-8");
      try (Writer vWriter = getWriterUTF8(pResp)) {
        IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
        vJsonWriter.startObject();
        vJsonWriter.key("serverName").valString(ScFramework.getAppName());
        vJsonWriter.key("serverVersion").valString(ScFramework.getFrameworkVersion());
        vJsonWriter.key("minClientVersion").valString(ScFramework.getMinClientVersion());
        // The build id is a fixed literal in this source, not read from the framework like the
        // other values.
        vJsonWriter.key("codeBuildId").valString("20170630-1751-22");
        // configBuildId and enhancedSecurity are left out rather than written as null or false, so
        // a client must treat a missing key as absent or off.
        if (ScFramework.getConfigBuildId() != null) {
          vJsonWriter.key("configBuildId").valString(ScFramework.getConfigBuildId());
        }
        if (ScSecurity.isEnhancedSecurity()) {
          vJsonWriter.key("enhancedSecurity").valBoolean(true);
        }
        vJsonWriter.endObject();
      }
    } else if (vCdAction.equals("ListTraces") || vCdAction.equals("UpdateTraces")) {
      pResp.setContentType("application/json; charset=UTF-8");
      try (Writer vWriter = getWriterUTF8(pResp)) {
        IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
        vJsonWriter.startObject();
        for (TracePoint vTracePoint : vDialog.getTracePoints()) {
          vJsonWriter.key(vTracePoint.getCode()).startObject();
          vJsonWriter.key("enabled").valBoolean(vTracePoint.getStatus());
          if (vTracePoint.getDescription() != null) {
            vJsonWriter.key("description").valString(vTracePoint.getDescription());
          }
          vJsonWriter.endObject();
        }
        vJsonWriter.endObject();
      }
    } else if (vCdAction.equals("ListChronos") || vCdAction.equals("UpdateChronos")) {
      pResp.setContentType("application/json; charset=UTF-8");
      try (Writer vWriter = getWriterUTF8(pResp)) {
        IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
        vJsonWriter.startObject();
        for (ChronoPoint vChronoPoint : vDialog.getChronoPoints()) {
          vJsonWriter.key(vChronoPoint.getCode()).startObject();
          vJsonWriter.key("enabled").valBoolean(vChronoPoint.isEnabled());
          // Any unit other than MILLISECONDS is labelled ns, so a point timed in microseconds
          // would still report ns.
          vJsonWriter.key("unit").valString(vChronoPoint.getTimeUnit() == TimeUnit.MILLISECONDS ? "ms" : "ns");

          // Statistics are written only when the point has measures, so an idle point shows just
          // enabled, unit and, if set, description.
          if (vChronoPoint.hasMeasures()) {
            ChronoPoint.ChronoPointResult vResult = vChronoPoint.computeResult();
            vJsonWriter.key("average").valNumber(vResult.average);
            vJsonWriter.key("min").valNumber(vResult.min);
            vJsonWriter.key("max").valNumber(vResult.max);
            vJsonWriter.key("count").valNumber(vResult.count);
            vJsonWriter.key("total").valNumber(vResult.total);
          }
          if (vChronoPoint.getDescription() != null) {
            vJsonWriter.key("description").valString(vChronoPoint.getDescription());
          }
          vJsonWriter.endObject();
        }
        vJsonWriter.endObject();
      }
    } else {
      // Any other action code answers 200 with the body "ok".
      pResp.setStatus(HttpServletResponse.SC_OK);
      pResp.setContentType("text/plain; charset=UTF-8");
      getWriterUTF8(pResp).write("ok");
    }
  }

}

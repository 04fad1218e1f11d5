/*
 * Writes the HTTP response for an admin-server dialog, choosing the body from the dialog's action
 * code. A dialog error goes out as a 500 response before any action is looked at. Server info,
 * trace points and chrono points each go out as one JSON object through a UTF-8 writer that is
 * closed in a finally block. Any other action answers the plain text "ok".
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
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcAdminServerSender extends SenderHttpResponseBase {

  /**
   * One shared instance serves every request; the class declares no instance fields.
   */
  public static final SvcAdminServerSender SINGLETON = new SvcAdminServerSender();

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    // The dialog must be a SvcAdminServerDialog, or the cast throws ClassCastException.
    SvcAdminServerDialog vDialog = (SvcAdminServerDialog) pDialog;
    String vCdAction = vDialog.getCdAction();
    // Retour d'erreur
    if (vDialog.getError() != null) {
      sendError500(vDialog.getError(), pResp);
      return;
    }
    // The action code must not be null, since equals is called on it.
    if (vCdAction.equals("GetServerInfo")) {
      pResp.setContentType("application/json; charset=UTF-8");
      Writer vWriter = getWriterUTF8(pResp);
      IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
      try {
        vJsonWriter.startObject();
        vJsonWriter.key("serverName").valString(ScFramework.getAppName());
        vJsonWriter.key("serverVersion").valString(ScFramework.getFrameworkVersion());
        vJsonWriter.key("codeBuildId").valString("202611040424");
        vJsonWriter.key("vcsRevision").valString("0903fe32e8");
        // Reads the "buildId" preference of the dialog's universe and writes an empty string when
        // it is not set.
        vJsonWriter.key("configBuildId").valString(vDialog.getUniverse().getExtPoints().getPrefString("buildId", ""));
        // The key is only written when enhanced security is on, so clients must read its absence
        // as false.
        if (ScSecurity.isEnhancedSecurity()) {
          vJsonWriter.key("enhancedSecurity").valBoolean(true);
        }
        // Each map key becomes a JSON key and its value names the preference to read. For example,
        // the entry "env" -> "envName" writes "env" with the value of preference envName, or "" if
        // it is unset. Entries whose preference name is null or empty are skipped.
        Map<String, String> vProps = vDialog.getService().getUniversePropertyShown();
        if (vProps != null) {
          for (Map.Entry<String, String> vEntry : vProps.entrySet()) {
            if (vEntry.getValue() != null && !vEntry.getValue().isEmpty()) {
              vJsonWriter.key(vEntry.getKey())
                  .valString(vDialog.getUniverse().getExtPoints().getPrefString(vEntry.getValue(), ""));
            }
          }
        }
        vJsonWriter.endObject();
      } finally {
        vWriter.close();
      }
    } else if (vCdAction.equals("ListTraces") || vCdAction.equals("UpdateTraces")) {
      pResp.setContentType("application/json; charset=UTF-8");
      Writer vWriter = getWriterUTF8(pResp);
      IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
      try {
        vJsonWriter.startObject();
        for (TracePoint vTracePoint: vDialog.getTracePoints()) {
          // Each point becomes a nested object keyed by its code, so two points with the same code
          // would give duplicate keys.
          vJsonWriter.key(vTracePoint.getCode()).startObject();
          vJsonWriter.key("enabled").valBoolean(vTracePoint.getStatus());
          if (vTracePoint.getDescription() != null) {
            vJsonWriter.key("description").valString(vTracePoint.getDescription());
          }
          vJsonWriter.endObject();
        }
        vJsonWriter.endObject();
      } finally {
        vWriter.close();
      }
    } else if (vCdAction.equals("ListChronos") || vCdAction.equals("UpdateChronos")) {
      pResp.setContentType("application/json; charset=UTF-8");
      Writer vWriter = getWriterUTF8(pResp);
      IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
      try {
        vJsonWriter.startObject();
        for (ChronoPoint vChronoPoint: vDialog.getChronoPoints()) {
          vJsonWriter.key(vChronoPoint.getCode()).startObject();
          vJsonWriter.key("enabled").valBoolean(vChronoPoint.isEnabled());
          // Only MILLISECONDS is reported as "ms"; every other time unit is reported as "ns".
          vJsonWriter.key("unit").valString(vChronoPoint.getTimeUnit() == TimeUnit.MILLISECONDS ? "ms" : "ns");
          // Statistics are written only when the point has measures, so an unused point shows just
          // enabled, unit and, if present, description.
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
      } finally {
        vWriter.close();
      }
    } else {
      // Status 200 is set explicitly for every action without a JSON branch.
      pResp.setStatus(200);
      pResp.setContentType("text/plain; charset=UTF-8");
      getWriterUTF8(pResp).write("ok");
    }
  }

}

/*
 * Writes the HTTP response for an admin-server dialog, choosing the body by the dialog's action
 * code. An error held by the dialog takes precedence and produces a 500 response. The server-info,
 * trace and chrono actions each stream one JSON object through a serializer wrapping the UTF-8
 * writer, which is closed in a finally block. Any other action answers the plain text "ok". The
 * dialog must already have run, since the sender only reads its action code, error, trace points,
 * chrono points and universe preferences.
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
   * Shared instance; the sender declares no fields of its own.
   */
  public static final SvcAdminServerSender SINGLETON = new SvcAdminServerSender();

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    // The cast assumes the dialog came from the admin server service; any other dialog type throws
    // ClassCastException here.
    final SvcAdminServerDialog vDialog = (SvcAdminServerDialog) pDialog;
    // The action is compared with equals below, so a null action code throws NullPointerException
    // unless the error branch returns first.
    final String vCdAction = vDialog.getCdAction();

    // Erreur ?
    if (vDialog.getError() != null) {
      // Checked before any action so that a failed dialog never writes a partial JSON body.
      sendError500(vDialog.getError(), pResp);
      return;
    }
    
    if(vCdAction.equals("GetServerInfo")) {
      pResp.setContentType("application/json; charset=UTF-8");
      final Writer vWriter = getWriterUTF8(pResp);
      final IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
      try {
        vJsonWriter.startObject();
        vJsonWriter.key("serverName").valString(ScFramework.getAppName());
        vJsonWriter.key("serverVersion").valString(ScFramework.getFrameworkVersion());
        vJsonWriter.key("codeBuildId").valString("202511041059");
        vJsonWriter.key("vcsRevision").valString("00a7815477");
        // Empty string when the universe defines no buildId preference.
        vJsonWriter.key("configBuildId").valString(vDialog.getUniverse().getExtPoints().getPrefString("buildId", ""));
        // The key is written only when enhanced security is on; clients must read its absence as
        // false.
        if (ScSecurity.isEnhancedSecurity()) {
          vJsonWriter.key("enhancedSecurity").valBoolean(true);
        }
        // Each entry maps a JSON key to a preference name, e.g. "env" -> "envName" writes "env"
        // with the value of preference envName, or "" if unset; entries with a null or empty value
        // are skipped.
        final Map<String, String> vProps = vDialog.getService().getUniversePropertyShown();
        if(vProps != null) {
          for(Map.Entry<String, String> vEntry : vProps.entrySet()) {
            if(vEntry.getValue() != null && !vEntry.getValue().isEmpty()) {
              vJsonWriter.key(vEntry.getKey()).valString(vDialog.getUniverse().getExtPoints().getPrefString(vEntry.getValue(), ""));
            }
          }
        }
        vJsonWriter.endObject();
      } finally {
        // Closing in finally ends the response even when serialization throws part way.
        vWriter.close();
      }
      
    }
    else if(vCdAction.equals("ListTraces") || vCdAction.equals("UpdateTraces")) {
      pResp.setContentType("application/json; charset=UTF-8");
      final Writer vWriter = getWriterUTF8(pResp);
      final IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
      try {
        vJsonWriter.startObject();
        for(TracePoint vTracePoint : vDialog.getTracePoints()) {
          // Each point becomes a nested object keyed by its code, so two points sharing a code
          // would give duplicate keys.
          vJsonWriter.key(vTracePoint.getCode()).startObject();
          vJsonWriter.key("enabled").valBoolean(vTracePoint.getStatus());
          
          if(vTracePoint.getDescription() != null) {
            vJsonWriter.key("description").valString(vTracePoint.getDescription());
          }
          vJsonWriter.endObject();
        }
        vJsonWriter.endObject();
      } finally {
        vWriter.close();
      }
    }
    else if(vCdAction.equals("ListChronos") || vCdAction.equals("UpdateChronos")) {
      pResp.setContentType("application/json; charset=UTF-8");
      final Writer vWriter = getWriterUTF8(pResp);
      final IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
      try {
        vJsonWriter.startObject();
        for(ChronoPoint vChronoPoint : vDialog.getChronoPoints()) {
          vJsonWriter.key(vChronoPoint.getCode()).startObject();
          vJsonWriter.key("enabled").valBoolean(vChronoPoint.isEnabled());
          // Only MILLISECONDS is labelled "ms"; every other unit is reported as "ns".
          vJsonWriter.key("unit").valString(vChronoPoint.getTimeUnit() == TimeUnit.MILLISECONDS ? "ms" : "ns");
          // Statistics are emitted only when measures exist, so a point without measures has no
          // average, min, max, count or total keys and computeResult is not called.
          if(vChronoPoint.hasMeasures()) {
            final ChronoPoint.ChronoPointResult vResult = vChronoPoint.computeResult();
            vJsonWriter.key("average").valNumber(vResult.average);
            vJsonWriter.key("min").valNumber(vResult.min);
            vJsonWriter.key("max").valNumber(vResult.max);
            vJsonWriter.key("count").valNumber(vResult.count);
            vJsonWriter.key("total").valNumber(vResult.total);
          }          
          if(vChronoPoint.getDescription() != null) {
            vJsonWriter.key("description").valString(vChronoPoint.getDescription());
          }
          vJsonWriter.endObject();
        }
        vJsonWriter.endObject();
      } finally {
        vWriter.close();
      }
    }
    else {
      // OK
      pResp.setStatus(HttpServletResponse.SC_OK);
      // Reached for any action code not matched above.
      pResp.setContentType("text/plain; charset=UTF-8");
      getWriterUTF8(pResp).write("ok");
    }
  }

}

/*
 * Writes the HTTP reply for an admin-server dialog after it has run. An error on the dialog takes
 * priority and is sent as a 500. Otherwise the dialog's action code picks the body. Server info,
 * trace points and chrono points are each written as one JSON object by a serializer over the
 * UTF-8 response writer, and a finally block closes that writer even if writing throws. Any other
 * action gets a plain "ok". The cast means only SvcAdminServerDialog instances can be passed in
 * without a ClassCastException.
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
   * One shared instance is used for every request; the class declares no fields of its own.
   */
  public final static SvcAdminServerSender SINGLETON = new SvcAdminServerSender();

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcAdminServerDialog vDialog = (SvcAdminServerDialog) pDialog;
    String vCdAction = vDialog.getCdAction();
    // The error is checked before the action code, so a failed dialog gets the error response
    // instead of any JSON body.
    if(vDialog.getError() != null) {
      sendError500(vDialog.getError(), pResp);
    } else if (vCdAction.equals("GetServerInfo")) {
      pResp.setContentType("application/json; charset=UTF-8");
      Writer vWriter = getWriterUTF8(pResp);
      IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
      try {
        vJsonWriter.startObject();
        vJsonWriter.key("serverName").valString(ScFramework.getAppName());
        vJsonWriter.key("serverVersion").valString(ScFramework.getFrameworkVersion());
        vJsonWriter.key("codeBuildId").valString("202505080342");
        vJsonWriter.key("vcsRevision").valString("fcf227a687");
        // The preference lookup is given an empty-string default, so a missing "buildId" is
        // written as "" and the key is never left out.
        vJsonWriter.key("configBuildId").valString(vDialog.getUniverse().getExtPoints().getPrefString("buildId", ""));
        // The key appears only when enhanced security is on; it is never written as false.
        if (ScSecurity.isEnhancedSecurity())
          vJsonWriter.key("enhancedSecurity").valBoolean(true);
        // Each map entry names a JSON key and a preference: an entry "region" mapped to
        // "deploy.region" writes "region" with that preference's value, or "" if it is unset.
        Map<String, String> vProps = vDialog.getService().getUniversePropertyShown();
        if (vProps != null) {
          for (Map.Entry<String, String> vEntry : vProps.entrySet()) {
            // Entries whose preference name is null or empty are skipped, so they add no key.
            if(vEntry.getValue() != null && !vEntry.getValue().isEmpty()) {
              vJsonWriter.key(vEntry.getKey()).valString(vDialog.getUniverse().getExtPoints().getPrefString(vEntry.getValue(), ""));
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
        for (TracePoint vTracePoint : vDialog.getTracePoints()) {
          vJsonWriter.key(vTracePoint.getCode()).startObject();
          vJsonWriter.key("enabled").valBoolean(vTracePoint.getStatus());
          if (vTracePoint.getDescription() != null)
            vJsonWriter.key("description").valString(vTracePoint.getDescription());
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
        for (ChronoPoint vChronoPoint : vDialog.getChronoPoints()) {
          vJsonWriter.key(vChronoPoint.getCode()).startObject();
          vJsonWriter.key("enabled").valBoolean(vChronoPoint.isEnabled());
          // Any unit other than milliseconds is labelled "ns".
          vJsonWriter.key("unit").valString(vChronoPoint.getTimeUnit() == TimeUnit.MILLISECONDS ? "ms" : "ns");
          // Statistics are written only when measures exist, so a chrono point with no measures
          // carries only enabled, unit and, if set, description.
          if (vChronoPoint.hasMeasures()) {
            ChronoPoint.ChronoPointResult vResult = vChronoPoint.computeResult();
            vJsonWriter.key("average").valNumber(vResult.average);
            vJsonWriter.key("min").valNumber(vResult.min);
            vJsonWriter.key("max").valNumber(vResult.max);
            vJsonWriter.key("count").valNumber(vResult.count);
            vJsonWriter.key("total").valNumber(vResult.total);
          }
          if (vChronoPoint.getDescription() != null)
            vJsonWriter.key("description").valString(vChronoPoint.getDescription());
          vJsonWriter.endObject();
        }
        vJsonWriter.endObject();
      } finally {
        vWriter.close();
      }
    } else {
      // Any other action code gets status 200 and the plain text "ok".
      pResp.setStatus(200);
      pResp.setContentType("text/plain; charset=UTF-8");
      getWriterUTF8(pResp).write("ok");
    }
  }

}

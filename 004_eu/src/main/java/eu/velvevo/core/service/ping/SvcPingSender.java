/*
 * Writes the HTTP response for a ping dialog, choosing one of three replies: the dialog's error
 * text with status 481 when an error is set, a JSON object of server details when the action is
 * GetServerInfo, and a plain-text "ok" for any other action.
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

public class SvcPingSender extends SenderHttpResponseBase{
  public static final SvcPingSender SINGLETON = new SvcPingSender();

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcPingDialog vDialog = (SvcPingDialog) pDialog;
    // An error takes precedence over the action, so an erroneous GetServerInfo request never
    // produces JSON.
    if(vDialog.getError() != null){
      sendMsgWithStatus(481, vDialog.getError(), pResp);
    } else if (vDialog.getCdAction().equals("GetServerInfo")){
      pResp.setContentType("text/plain; charset=UTF-8");
      Writer vWriter = getWriterUTF8(pResp);
      IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
      try {
        vJsonWriter.startObject();
        vJsonWriter.key("serverName").valString(ScFramework.getAppName());
        vJsonWriter.key("serverVersion").valString(ScFramework.getFrameworkVersion());
        vJsonWriter.key("buildId").valString("202611040424");
        vJsonWriter.key("vcsRevision").valString("0903fe32e8");
        // The key is written only when enhanced security is on, so clients see it absent, never
        // false.
        if(ScSecurity.isEnhancedSecurity()){
          vJsonWriter.key("enhancedSecurity").valBoolean(true);
        }
        vJsonWriter.endObject();
      }finally {
        vWriter.close();
      }
    } else {
      pResp.setStatus(200); //Par défaut en cas d'action inconnue, on renvoie un ok pour avertir que le service est ok.
      pResp.setContentType("text/plain; charset=UTF-8");
      getWriterUTF8(pResp).write("ok");
    }
  }

}

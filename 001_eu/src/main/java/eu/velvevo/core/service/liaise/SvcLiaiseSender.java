/*
 * Writes SvcLiaiseDialog results to the HTTP response: a ListClients dialog yields a JSON array of
 * clients, and any other action an OK status. serializeClients is also used by the websocket
 * listClients reply in SvcLiaise.
 */
package eu.velvevo.core.service.liaise;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.core.execframe.websocket.EndPointClient;
import eu.velvevo.core.execframe.websocket.IWsEndPointClient;

import java.io.Writer;
import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcLiaiseSender extends SenderHttpResponseBase {

  public final static SvcLiaiseSender SINGLETON = new SvcLiaiseSender();
  
  /**
   * Each client becomes an object with account, clId and, when it has one, clLabel; pExclude is
   * left out, and pParams is not read.
   */
  public static void serializeClients(IJsonSerializer pJson, Collection<IWsEndPointClient> pClients, Map<String, Object> pParams, EndPointClient pExclude) {
    pJson.startArray();
    for(IWsEndPointClient vEndPoint : pClients) {
      if(vEndPoint == pExclude) continue;
      
      pJson.startObject();
      pJson.key(IUser.PROP_account).valString(vEndPoint.getAccount());
      pJson.key("clId").valString(vEndPoint.getRemoteId());
      
      String vLabel = vEndPoint.getRemoteLabel();
      if(vLabel != null) {
        pJson.key("clLabel").valString(vLabel);
      }
      
      pJson.endObject();
    }
    pJson.endArray();
  }
  
  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcLiaiseDialog vDialog = (SvcLiaiseDialog) pDialog;
    if(vDialog.getCdAction().equals(SvcLiaiseDialog.CDACTION_ListClients)) {
      pResp.setContentType("text/plain; charset=UTF-8");
      Writer vWriter = getWriterUTF8(pResp);
      // The writer is closed even when serialisation fails; the HTTP list has no client to
      // exclude.
      try {
        IJsonSerializer vJson = new JsonSerializer(vWriter);
        serializeClients(vJson, vDialog.getClients(), vDialog.getParamDatas(), null);
      } finally {
        vWriter.close();
      }
    } else {
      sendSimpleStatus(HttpServletResponse.SC_OK, pResp);
    }
  }
}

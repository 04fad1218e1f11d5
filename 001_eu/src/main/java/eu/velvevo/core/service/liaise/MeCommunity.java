/*
 * Community made of the calling user's own websocket connections, matched by account against every
 * client of the websocket frame. Both listing and dispatch read the account from ThreadUser, so
 * the caller must run with that user bound to the thread. Dispatch serialises the message once and
 * skips the sending connection. A failed send is logged, so the remaining clients still get the
 * message.
 */
package eu.velvevo.core.service.liaise;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.core.execframe.websocket.EndPointClient;
import eu.velvevo.core.execframe.websocket.IExecFrameWsServer;
import eu.velvevo.core.execframe.websocket.IWsEndPointClient;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.universe.IUniverse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class MeCommunity implements IClientCommunity {
  
  public static final String COMMUNITY_me = "me";
  
  protected IExecFrameWsServer fExecFrame;
  
  public MeCommunity(IExecFrameWsServer pExecFrame) {
    fExecFrame = pExecFrame;
  }
  
  @Override
  public Collection<IWsEndPointClient> getClients(Map<String, Object> pOptions, ISvcDialog pDialog) {
    // Example: with clients of accounts a, a and b and thread user a, two clients are returned.
    String vAccount = ThreadUser.getUserAccount();
    ArrayList<IWsEndPointClient> vList = new ArrayList<IWsEndPointClient>();
    for(IWsEndPointClient vClient : fExecFrame.getClIdMap().values()) {
      if(vClient.getAccount().equals(vAccount)) vList.add(vClient);
    }
    return vList;
  }
  
  @Override
  public void dispatchMsg(Map<String, Object> pMsg, LiaiseMsgConfig pLiaiseMsgConfig, EndPointClient pFrom, ISvcDialog pDialog) {
    // The message type's permission, as for the "all" community; a call without a config (user
    // datas) has none.
    if(pLiaiseMsgConfig != null && pLiaiseMsgConfig.getPerm() != null) {
      // A dialog's universe takes precedence; websocket-originated calls pass no dialog and use
      // the frame's universe.
      IUniverse vUniverse = pDialog != null ? pDialog.getUniverse() : fExecFrame.getUniverse();
      vUniverse.checkPermission(pLiaiseMsgConfig.getPerm());
    }
    String vAccount = ThreadUser.getUserAccount();
    String vMsg = JsonSerializer.stringify(pMsg);
    for(IWsEndPointClient vClient : fExecFrame.getClIdMap().values()) {
      if(vClient != pFrom) {
        if(vClient.getAccount().equals(vAccount)) {
          try {
            vClient.sendMsg(vMsg);
          } catch (Exception e) {
            LogMgr.publishException(e);
          }
        }
      }
    }
  }
  
}

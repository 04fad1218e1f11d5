/*
 * Relays JSON messages between the websocket clients of one exec frame. Message types are
 * registered as LiaiseMsgConfig entries and communities under codes. initAndLinkSvcs binds the
 * frame and adds the built-in all and me communities, then startSvc resolves each config's
 * community code, so both must run before any dispatch. Incoming frames reach onJsonMsg and
 * server-side calls reach dispatchMsg(Map, ISvcDialog); both delegate to the config's community.
 * The service is itself the all community, sending to one client, a listed subset or every client.
 */
package eu.velvevo.core.service.liaise;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.execframe.websocket.EndPointClient;
import eu.velvevo.core.execframe.websocket.IExecFrameWsServer;
import eu.velvevo.core.execframe.websocket.IWsEndPoint;
import eu.velvevo.core.execframe.websocket.IWsEndPointClient;
import eu.velvevo.core.execframe.websocket.IWsJsonMsgHandler;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.universe.IUniverse;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;

public class SvcLiaise extends SvcBase implements IWsJsonMsgHandler, IClientCommunity {
  
  /**
   * Implemented by configs and communities that read their own XML attributes and may return a
   * handler for their child elements.
   */
  public interface ILiaiseInit {
    public IFragmentSaxHandler initFromXml(SvcLiaise pSvc, IDataResolver pDataResolver, IAdaptable pInitContext, Attributes pAtts);
  }
  
  /**
   * Dispatch mode of the all community: single reads one target id from to, subset reads a list
   * from tos, all sends to every client.
   */
  public static enum EMsgDispatchTo {
    single,
    subset,
    all
  }

  public static final String SVCCODE_liaise = "liaise";
  
  public static final String COMMUNITY_all = "all";
  
  public static final String MSG_type = "type";

  public static final String MSG_account = "account";

  public static final String MSG_to = "to";
  public static final String MSG_tos = "tos";
  
  public static final String MSG_do = "do";
  public static final String DO_listClients = "listClients";
  
  public static final String MSG_community = "community";
  
  // Properties
  protected String fWsExecFrameCd;
  protected IExecFrameWsServer fExecFrame;
  /**
   * Keyed by community code; a later registration under the same code replaces the earlier one.
   */
  protected Map<String, IClientCommunity> fCommunities = new HashMap<>();
  protected Map<String, LiaiseMsgConfig> fLiaiseMsgConfigs = new HashMap<>();
  
  
  public IWsEndPoint getEndPoint(String pRemoteId) {
    return fExecFrame.getEndPointByRemoteId(pRemoteId);
  }
  
  public IClientCommunity getCommunity(String pCode) {
    return fCommunities.get(pCode);
  }
  
  /**
   * Server-side entry point. It looks up the config by the message's type field. When forceFrom is
   * set, it stamps the account of the dialog's user, or of the thread user when there is no
   * dialog. It then dispatches with no sender to exclude. An unknown type throws, and the map is
   * modified in place.
   */
  public void dispatchMsg(Map<String, Object> pMsg, ISvcDialog pDialog) {
    LiaiseMsgConfig vLiaiseMsgConfig = fLiaiseMsgConfigs.get(pMsg.get(MSG_type));
    if(vLiaiseMsgConfig != null) {
      if(vLiaiseMsgConfig.isForceFrom()) {
        pMsg.put(MSG_account, pDialog != null ? pDialog.getContextUser().getAccount() : ThreadUser.getUserAccount());
      }
      vLiaiseMsgConfig.getCommunity().dispatchMsg(pMsg, vLiaiseMsgConfig, null, pDialog);
    } else {
      throw new ScException("Msg type not found: " + pMsg.get(MSG_type));
    }
  }
  
  @Override
  public void initAndLinkSvcs() {
    super.initAndLinkSvcs();
    // The cast requires the configured frame to be a websocket server; registering under the
    // service code routes its JSON messages to onJsonMsg.
    fExecFrame = (IExecFrameWsServer) getUniverse().getExecFrame(fWsExecFrameCd);
    fExecFrame.setJsonMsgHandler(getSvcCode(), this);
    addCommunity(COMMUNITY_all, this);
    addCommunity(MeCommunity.COMMUNITY_me, new MeCommunity(fExecFrame));
  }
  
  @Override
  public void startSvc(List<IService.ISvcCycleChainedStep> pNextSteps) {
    // Configs built in code already hold a community; XML ones hold only a code, which is resolved
    // here, and an unknown code stops startup.
    for(LiaiseMsgConfig vConfig : fLiaiseMsgConfigs.values()) {
      if(vConfig.fCommunity == null) {
        vConfig.fCommunity = fCommunities.get(vConfig.fCommunityCd);
        if(vConfig.fCommunity == null) {
          throw new ScException("Community '" + vConfig.fCommunityCd + "' not found.");
        }
      }
    }
  }
  
  // IClientCommunity
  
  @Override
  public Collection<IWsEndPointClient> getClients(Map<String, Object> pOptions, ISvcDialog pDialog) {
    IUniverse vUniverse = pDialog != null ? pDialog.getUniverse() : getUniverse();
    // Listing every client needs list_allClients, checked in the dialog's universe or else the
    // service's own.
    vUniverse.checkPermission(SvcLiaise_Perms.list_allClients);
    return fExecFrame.getClIdMap().values();
  }
  
  @Override
  public void dispatchMsg(Map<String, Object> pMsg, LiaiseMsgConfig pLiaiseMsgConfig, EndPointClient pFrom, ISvcDialog pDialog) {
    // L'utilisateur contextuel a-t-il le droit de faire dispatch dans cette communauté
    if(pLiaiseMsgConfig.getPerm() != null) {
      IUniverse vUniverse = pDialog != null ? pDialog.getUniverse() : getUniverse();
      vUniverse.checkPermission(pLiaiseMsgConfig.getPerm());
    }
    
    // Every branch compares against pFrom, so the sending connection never receives its own
    // message.
    switch(pLiaiseMsgConfig.getDispatchTo()) {
    case single:
      // Removing to before serialising keeps the routing field out of what the recipient gets; an
      // unknown id sends nothing.
      String vWsTo = (String) pMsg.remove(MSG_to);
      IWsEndPoint vEndPoint = getEndPoint(vWsTo);
      if(vEndPoint != null && vEndPoint != pFrom) {
        vEndPoint.sendMsg(JsonSerializer.stringify(pMsg));
      }
      break;
    case subset:
      @SuppressWarnings("unchecked")
      List<String> vWsTos = (List<String>) pMsg.remove(MSG_tos);
      String vMsg = JsonSerializer.stringify(pMsg);
      for (String vWsTo2 : vWsTos) {
        IWsEndPoint vClient = getEndPoint(vWsTo2);
        if(vClient != null && vClient != pFrom) {
          try {
            vClient.sendMsg(vMsg);
          } catch (Exception e) {
            LogMgr.publishException(e);
          }
        }
      }
      break;
    case all:
      // Example: with clients A, B and C and pFrom B, A and C each get the same string.
      vMsg = JsonSerializer.stringify(pMsg);
      for(IWsEndPointClient vClient : fExecFrame.getClIdMap().values()) {
        if(vClient != pFrom) {
          try {
            vClient.sendMsg(vMsg);
          } catch (Exception e) {
            LogMgr.publishException(e);
          }
        }
      }
      break;
    default:
      break;
    }
    
  }
  
  @Override
  public ISvcDialog newDialog() {
    return new SvcLiaiseDialog(this);
  }
  
  // IWsJsonMsgHandler
  
  @Override
  public void onJsonMsg(@NotNull Map<String, Object> pMsg, @NotNull IWsEndPoint pEndPoint, @Nullable IUser pUser) {
    ///// TRAITEMENTS ENTRANTS /////
    
    EndPointClient vEndPoint = (EndPointClient) pEndPoint;
    
    // Messages with a type are relayed; those without one are commands selected by do.
    String vType = (String) pMsg.get(MSG_type);
    if(vType != null) {
      // Get msg config
      LiaiseMsgConfig vLiaiseMsgConfig = this.fLiaiseMsgConfigs.get(vType);
      
      if(vLiaiseMsgConfig == null) {
        throw new ScException("Msg type unknown : " + JsonSerializer.stringify(pMsg));
      }

      // Account and clId come from the connection itself and overwrite whatever the client put in
      // the message. The dialog passed is null, so permission checks use the service's universe.
      if(vLiaiseMsgConfig.isForceFrom()) {
        // Origine du message (user)
        pMsg.put(MSG_account, vEndPoint.getAccount());
        
        // Prepare originator
        pMsg.put("clId", pEndPoint.getRemoteId());
      }
      
      // Dispatch msg
      vLiaiseMsgConfig.getCommunity().dispatchMsg(pMsg, vLiaiseMsgConfig, vEndPoint, null);
      
    } else {
      // The listClients reply goes only to the requesting connection. It echoes reqId so the
      // client can match the reply, and it leaves the requester out of the list.
      String vDo = (String) pMsg.get(MSG_do);
      if(DO_listClients.equals(vDo)) {
        String vCommunity = (String) pMsg.get(SvcLiaise.MSG_community);

        IClientCommunity vComm = getCommunity(vCommunity);
        if(vComm == null) {
          throw new ScException("No community found: " + vCommunity);
        }
        
        JsonSerializer vJson = new JsonSerializer();
        vJson.startObject();
          vJson.key("reqId").val(pMsg.get("reqId"));
          vJson.key("listClients");
          SvcLiaiseSender.serializeClients(vJson, vComm.getClients(pMsg, null), pMsg, vEndPoint);
        vJson.endObject();
        
        pEndPoint.sendMsg(vJson.getAppendable().toString());
      } else {
        throw new ScException("Msg unknown : " + JsonSerializer.stringify(pMsg));
      }
    }
  }
  
  // Properties ---
  
  public void setWsExecFrameCd(String pWsExecFrameCd) {
    fWsExecFrameCd = pWsExecFrameCd;
  }
  
  public IExecFrameWsServer getWsExecFrame() {
    return fExecFrame;
  }
  
  public void addCommunity(String pCode, IClientCommunity pCommunity) {
    fCommunities.put(pCode, pCommunity);
  }
  
  public void addMsgConfig(LiaiseMsgConfig pLiaiseMsgConfig) {
    fLiaiseMsgConfigs.put(pLiaiseMsgConfig.getMsgType(), pLiaiseMsgConfig);
  }
  
  /**
   * Returns the new config so that callers can set its dispatch mode, permission or props; any
   * config already registered for that type is replaced.
   */
  public LiaiseMsgConfig addMsgConfig(String pMsgType, IClientCommunity pCommunity) {
    LiaiseMsgConfig vConfig = new LiaiseMsgConfig(pMsgType, pCommunity);
    fLiaiseMsgConfigs.put(pMsgType, vConfig);
    return vConfig;
  }
  
}

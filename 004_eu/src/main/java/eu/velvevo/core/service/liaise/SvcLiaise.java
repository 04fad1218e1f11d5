/*
 * Relays JSON messages between websocket clients that are grouped into communities. Per-type
 * configs say which community delivers a message, which permission it needs and whether the sender
 * is stamped on it. Messages come from server code through dispatchMsg or from a client through
 * onJsonMsg; both look up the config by the type field and hand the message to its community. The
 * service itself serves as the "all" community. initAndLinkSvcs registers it and a "me" community
 * and installs the service as JSON handler on the websocket exec frame named by fWsExecFrameCd.
 * startSvc then resolves each config's community code, so configs and communities must be in place
 * before start.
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
  public static final String SVCCODE_liaise= "liaise";
  
  public static final String COMMUNITY_all = "all";
  public static final String MSG_type = "type";
  public static final String MSG_account = "account";
  public static final String MSG_to = "to";
  public static final String MSG_tos = "tos";
  public static final String MSG_do = "do";
  public static final String DO_listClients = "listClients";
  public static final String MSG_community = "community";

  protected String                         fWsExecFrameCd;
  protected IExecFrameWsServer             fExecFrame;
  /**
   * Keyed by community code; "all" and "me" are added in initAndLinkSvcs, and adding an existing
   * code replaces the earlier community.
   */
  protected Map<String, IClientCommunity>  fCommunities = new HashMap<>();
  /**
   * Keyed by message type; adding a config for a type that is already present replaces the earlier
   * one.
   */
  protected Map<String, LiaiseMsgConfig> fLiaiseMsgConfigs = new HashMap<>();
  
  /**
   * single sends to the endpoint named by the to field, subset to each id in the tos list, and all
   * to every client of the exec frame; the sender endpoint is skipped in every case.
   */
  public static enum EMsgDispatchTo {
    single, subset, all
  }
  
  public IWsEndPoint getEndPoint(String pRemoteId) {
    return fExecFrame.getEndPointByRemoteId(pRemoteId);
  }
  
  public IClientCommunity getCommunity(String pCode) {
    return fCommunities.get(pCode);
  }
  
  public void dispatchMsg(Map<String, Object> pMsg, ISvcDialog pDialog) {
    // Throws if the type has no config; when the config forces the sender, the account comes from
    // the dialog's user if a dialog is given and from the thread's user otherwise.
    LiaiseMsgConfig vLiaiseMsgConfig = fLiaiseMsgConfigs.get(pMsg.get(MSG_type));
    if (vLiaiseMsgConfig != null) {
      if (vLiaiseMsgConfig.isForceFrom()) {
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
    fExecFrame = (IExecFrameWsServer) getUniverse().getExecFrame(fWsExecFrameCd);
    fExecFrame.setJsonMsgHandler(getSvcCode(), this);
    addCommunity(COMMUNITY_all, this);
    addCommunity("me", new MeCommunity(fExecFrame));
  }
  
  @Override
  public void startSvc(List<IService.ISvcCycleChainedStep> pNextSteps) {
    // Configs whose community was set directly keep it; any others are resolved by code, and an
    // unknown code throws and stops the start.
    for (LiaiseMsgConfig vConfig : fLiaiseMsgConfigs.values()) {
      if (vConfig.fCommunity == null) {
        vConfig.fCommunity = fCommunities.get(vConfig.fCommunityCd);
        if (vConfig.fCommunity == null) {
          throw new ScException("Community '" + vConfig.fCommunityCd +"' not found.");
        }
      }
    }
  }
  
  @Override
  public Collection<IWsEndPointClient> getClients(Map<String, Object> pOptions, ISvcDialog pDialog) {
    // Permission is checked against the dialog's universe when a dialog is given and against the
    // service's own universe otherwise.
    IUniverse vUniverse = pDialog != null ? pDialog.getUniverse() : getUniverse();
    vUniverse.checkPermission(SvcLiaise_Perms.list_allClients);
    return fExecFrame.getClIdMap().values();
  }
  @Override
  public void dispatchMsg(Map<String, Object> pMsg, LiaiseMsgConfig pLiaiseMsgConfig, EndPointClient pFrom, ISvcDialog pDialog) {
    // A config without a permission lets any caller dispatch.
    if (pLiaiseMsgConfig.getPerm() != null) {
      IUniverse vUniverse = pDialog != null ? pDialog.getUniverse() : getUniverse();
      vUniverse.checkPermission(pLiaiseMsgConfig.getPerm());
    }
    switch (pLiaiseMsgConfig.getDispatchTo()) {
      case single : {
        // The routing field is removed so it is not sent on; unlike subset and all, a send failure
        // here is not caught and reaches the caller.
        String vWsTo = (String) pMsg.remove(MSG_to);
        IWsEndPoint vEndPoint = getEndPoint(vWsTo);
        if (vEndPoint != null && vEndPoint != pFrom) {
          vEndPoint.sendMsg(JsonSerializer.stringify(pMsg));
        }
        break;
      }
      case subset : {
        @SuppressWarnings("unchecked")
        List<String> vWsTos = (List<String>) pMsg.remove(MSG_tos);
        // Serialized once after tos is removed and reused for each recipient; a failure for one
        // recipient is logged and the others still receive the message.
        String vMsg = JsonSerializer.stringify(pMsg);
        for (String vWsTo : vWsTos) {
          IWsEndPoint vClient = getEndPoint(vWsTo);
          if (vClient != null && vClient != pFrom) {
            try {
              vClient.sendMsg(vMsg);
            } catch (Exception e) {
              LogMgr.publishException(e);
            }
          }
        }
        break;
      }
      case all : {
        String vMsg = JsonSerializer.stringify(pMsg);
        // Every connected client of the exec frame except the sender receives the same serialized
        // text.
        for (IWsEndPointClient vClient : fExecFrame.getClIdMap().values()) {
          if (vClient != pFrom) {
            try {
              vClient.sendMsg(vMsg);
            } catch (Exception e) {
              LogMgr.publishException(e);
            }
          }
        }
        break;
      }
    }
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcLiaiseDialog(this);
  }
  
  @Override
  public void onJsonMsg(@NotNull Map<String, Object> pMsg, @NotNull IWsEndPoint pEndPoint, @Nullable IUser pUser) {
    // The cast means this handler expects every endpoint on its exec frame to be an
    // EndPointClient.
    EndPointClient vEndPoint = (EndPointClient) pEndPoint;
    String vType = (String) pMsg.get(MSG_type);
    if (vType != null) {
      LiaiseMsgConfig vLiaiseMsgConfig = fLiaiseMsgConfigs.get(vType);
      if (vLiaiseMsgConfig == null) {
        throw new ScException("Msg type unknown : " + JsonSerializer.stringify(pMsg));
      }
      // put overwrites any account or clId the client itself sent, so forced configs always carry
      // the values of the websocket connection.
      if (vLiaiseMsgConfig.isForceFrom()) {
        pMsg.put(MSG_account, vEndPoint.getAccount());
        pMsg.put("clId", pEndPoint.getRemoteId());
      }
      // No dialog is passed, so permission checks fall back to the service's own universe.
      vLiaiseMsgConfig.fCommunity.dispatchMsg(pMsg, vLiaiseMsgConfig, vEndPoint, null);    
    } else {
      // Example: {"do":"listClients","community":"me","reqId":7} is answered on the same endpoint
      // with {"reqId":7,"listClients":...}; an unknown community or do value throws.
      String vDo = (String) pMsg.get(MSG_do);
      if (DO_listClients.equals(vDo)) {
        String vCommunity = (String) pMsg.get(MSG_community);
        IClientCommunity vComm = getCommunity(vCommunity);
        if (vComm == null) {
          throw new ScException("No community found: " + vCommunity);
        }
        JsonSerializer vJson = new JsonSerializer();
        vJson.startObject();
        vJson.key("reqId").val(pMsg.get("reqId"));
        vJson.key(DO_listClients);
        SvcLiaiseSender.serializeClients(vJson, vComm.getClients(pMsg,null), pMsg, vEndPoint);
        vJson.endObject();
        pEndPoint.sendMsg(vJson.getAppendable().toString());
      } else {
        throw new ScException("Msg unknown : " + JsonSerializer.stringify(pMsg));
      }
    }
    
  }
  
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
   * Returns the new config so the caller can set further options; the community is already set, so
   * startSvc does not look it up by code.
   */
  public LiaiseMsgConfig addMsgConfig(String pMsgType, IClientCommunity pCommunity) {
    LiaiseMsgConfig vConfig = new LiaiseMsgConfig(pMsgType, pCommunity);
    fLiaiseMsgConfigs.put(pMsgType, vConfig);
    return vConfig;
  }
  
  /**
   * Hook for setting up the service from XML: it gets the service, a data resolver, a factory
   * adaptable and the element's attributes, and returns a SAX fragment handler.
   */
  public interface ILiaiseInit {
    public IFragmentSaxHandler initFromXml(SvcLiaise pSvcLiaise, IDataResolver pResolver, IAdaptable pFactoryAdaptable, Attributes pAttributes);
  }

}

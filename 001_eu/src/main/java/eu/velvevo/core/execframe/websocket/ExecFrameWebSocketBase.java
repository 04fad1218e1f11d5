package eu.velvevo.core.execframe.websocket;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.util.collections.SecuredBag;
import eu.velvevo.core.execframe.ExecFrameBase;
import eu.velvevo.core.universe.IUniverse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implémentation de base d'un execFrame Websocket.<br/>
 * Maintien notamment un système de listeners de session websocket client.
 */
public abstract class ExecFrameWebSocketBase extends ExecFrameBase implements IExecFrameWs {

  /**
   * Keyed by service code, one handler per code; setJsonMsgHandler replaces any earlier handler.
   */
  protected Map<String, IWsJsonMsgHandler> fJsonMsgHandler = new HashMap<>();       // Handler de messages spécialisés par service
  protected SecuredBag<IWsSessionListener> fSessionLstn    = new SecuredBag<>();

  /**
   * @param pUniverse Univers.
   * @param pCode Code de l'execFrame.
   */
  public ExecFrameWebSocketBase(IUniverse.IUniverseInternal pUniverse, String pCode) {
    super(pUniverse, pCode);
  }

  @Override
  public void addSessionListener(IWsSessionListener pSessionLstn) {
    fSessionLstn.add(pSessionLstn);
  }

  @Override
  public void removeSessionListener(IWsSessionListener pSessionLstn) {
    fSessionLstn.remove(pSessionLstn);
  }

  @Override
  public List<IWsSessionListener> getSessionListeners() {
    // Callers iterate this list during open and close notification.
    return fSessionLstn.asFrozenList();
  }

  @Override
  public void setJsonMsgHandler(String pSvcCd, IWsJsonMsgHandler pHandler) {
    fJsonMsgHandler.put(pSvcCd, pHandler);
  }

  @Override
  public IWsJsonMsgHandler getJsonMsgHandler(String pSvcCd) {
    return fJsonMsgHandler.get(pSvcCd);
  }

  // === Init des messages acheminants (ajout du code svc)

  @Override
  public Map<String, Object> initMsg(Map<String, Object> pMsg, String pSvcCd) {
    pMsg.put(IWsEndPoint.MSG_svc, pSvcCd);
    return pMsg;
  }

  @Override
  public IJsonSerializer initMsg(IJsonSerializer pMsg, String pSvcCd) {
    pMsg.key(IWsEndPoint.MSG_svc).valString(pSvcCd);
    return pMsg;
  }

}

/*
 * Applies incoming user records to a user manager after passing them through a configurable
 * pipeline: exclusion, adapters, a user-type check and a filter. Records reach syncSingleRes from
 * IncrSyncUsers, from websocket "userChanges" messages through syncFromWsMsg, or from a listener
 * that startSvc registers on another user manager. initAndLinkSvcs must run before any record is
 * synced, because it resolves fUserMgr. Records that fail the filter, lack a userType or are
 * flagged deleted are either deleted or saved with isDeleted set, depending on fDropOnRemove. The
 * nested classes are the predicates and map adapters configured from XML.
 */
package eu.velvevo.core.service.usersyncc;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializerToHandler;
import eu.velvevo.commons.syntax.json.JsonStandardHandler;
import eu.velvevo.commons.syntax.jsonexp.JsonExp;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserMgrHandler;
import eu.velvevo.commons.user.IUsersUpdateNotifier;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.execframe.websocketclient.EndPointServer;
import eu.velvevo.core.execframe.websocketclient.IExecFrameWsClient;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.sync.SvcSyncCAbstract;
import eu.velvevo.core.service.userchanges.SvcUserChanges;
import eu.velvevo.core.service.usersyncs.ISvcUserSyncSDialog;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.core.universe.UniverseSubLoaderBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public class SvcUserSyncC extends SvcSyncCAbstract {

 protected String fSvcUserMgrCode;
 protected IUserMgr fUserMgr;
 
 /**
  * Despite the name, only records this predicate matches are processed; records it does not match
  * are skipped.
  */
 protected UserPredicate fExcludeFromSync;
 protected boolean fDropOnRemove;
 /**
  * Which of the two adapter lists a new adapter joins depends on whether a filter was already set
  * when it was added (see addUserAdapter).
  */
 protected List<UserAdapter> fAdaptersBeforeFilter;
 protected UserPredicate fFilter;
 protected List<UserAdapter> fAdaptersAfterFilter;
 protected IUser.EUserType fOnUserType;

 public IUserMgr getUserMgr() {
  return fUserMgr;
 }
 
 @Override
 public void syncSingleRes(Map<String, Object> pResSyncData, boolean pForce,  Map<String, Object> pSessionProps) {
  if(fExcludeFromSync != null) {
   if(!fExcludeFromSync.match(pResSyncData)) {
    return; // jamais on touche a cet utilisateur
   }
  }
  
  if(fAdaptersBeforeFilter != null) {
   // The adapters are chained, each one receiving the previous adapter's output. A null result
   // drops the record without touching the user.
   for(UserAdapter vAdapter: fAdaptersBeforeFilter) {
    pResSyncData = vAdapter.adapt(pResSyncData);
    if(pResSyncData == null) {
     return;
    }
   }
  }
  IUsersUpdater vUpdater = (IUsersUpdater)fUserMgr.getAdapted(IUsersUpdater.class);
  String vAccount = (String)pResSyncData.get(IUser.PROP_account);
  // The type check applies only when both a configured type and a record type exist. A different
  // type, such as "X" against a configured type, is ignored silently and not deleted. A record
  // with no userType passes here but is dropped just below.
  if(fOnUserType != null && pResSyncData.get(IUser.PROP_userType) != null && !pResSyncData.get(IUser.PROP_userType).equals(fOnUserType.toString())) {
   // On ne synchro que ce type d'utilisateur
   return;
  }
  
  // A record with no userType key, with isDeleted identical to Boolean.TRUE, or rejected by the
  // filter counts as removed.
  if(!pResSyncData.containsKey(IUser.PROP_userType) || pResSyncData.get(IUser.PROP_isDeleted) == Boolean.TRUE || (fFilter != null && !fFilter.match(pResSyncData))) {
   // Doit etre dropé
   if(fDropOnRemove) {
    vUpdater.deleteUser(vAccount);
   } else {
    // The record map is written to, so callers must pass a modifiable map.
    pResSyncData.put(IUser.PROP_isDeleted, Boolean.TRUE);
    vUpdater.updateUser(vAccount, pResSyncData);
   }
   return;
  }
  
  if(fAdaptersAfterFilter != null) {
   for(UserAdapter vAdapter: fAdaptersAfterFilter) {
    pResSyncData = vAdapter.adapt(pResSyncData);
    if(pResSyncData == null) {
     return;
    }
   }
  }
  // On demande la creation du group si necessaire
  pResSyncData.put("CreateGroupIfNone", Boolean.TRUE);
    
  // et on met a jour...
  vUpdater.updateUser(vAccount, pResSyncData);
 }
 
 /**
  * Builds the subscription message: an object initialized for "userChanges" that listens in sync
  * mode and uses this service's code as its subscription id.
  */
 protected void buildSubscriptionWsMsg(JsonSerializer pSer) {
  pSer.startObject();
  fWsExecFrame.initMsg(pSer, "userChanges");
  pSer.key("listen").valString(SvcUserChanges.ESubscripMode.sync.name());
  pSer.key("subscriptId").valString(getSvcCode());
  pSer.endObject();
 }
 
 protected void syncFromWsMsg(Map<String, Object> pWsMsg) {
  List<Map<String, Object>> vUsers = (List<Map<String, Object>>)pWsMsg.get("users");
  for(Map<String, Object> vUser: vUsers) {
   try {
    // Each user is synced on its own, and failures are only logged, so one bad record does not
    // stop the rest of the message.
    syncSingleRes(vUser, false, null);
   } catch(Exception e) {
    LogMgr.publishException(e);
   }
  }
 }
 
 @Override
 public ISvcDialog newDialog() {
  return new SvcUserSyncCDialog(this);
 }
   
 @Override
 public void initAndLinkSvcs() {
  // The base linking runs first. The user manager then comes from the named service, where a null
  // manager is an error, or from the universe default.
  super.initAndLinkSvcs();
  if(fSvcUserMgrCode != null) {
   fUserMgr = ((IUserMgrHandler)fUnivers.getService(fSvcUserMgrCode)).getUserMgr();
   if(fUserMgr == null) {
    throw new ScException("SvcUserSyncC do not found UserMgr: " + fSvcUserMgrCode);
   }
  } else {
   fUserMgr = fUnivers.getUserMgr();
  }
 }

 @Override
 public void startSvc(List<IService.ISvcCycleChainedStep> pNextSteps) {
  super.startSvc(pNextSteps);
  // The websocket source takes precedence; change listening is set up only when no websocket exec
  // frame is configured.
  if(fListenWsExecFrameCd != null) {
   fWsExecFrame = (IExecFrameWsClient)getUniverse().getExecFrame(fListenWsExecFrameCd);
   EndPointServer vEndPoint = fWsExecFrame.getEndPointByRemoteId(fListenWsServerId);
   vEndPoint.addJsonMsgHandler("userChanges", this);
   vEndPoint.addSessionListener(this);
  } else if(fListenChangesSvcCd != null || fListenChangesUniverseCd != null) {
   // On ecoute les comptes des utilisateurs modifiés et on les synchronise
   ((IUniverse.IUniverseInternal)fUnivers).addUniverseEventListener("afterSiblingUniversesInited", (pCodeEvent, pFrom, pUniverse, pOptions) -> {
    IUniverse vUnivToListen = fListenChangesUniverseCd != null ? (IUniverse)pUniverse.getSiblingUniverses().get(fListenChangesUniverseCd) : pUniverse;
    IUserMgr vUserMgrToListen = fListenChangesSvcCd != null ? ((IUserMgrHandler)vUnivToListen.getService(fListenChangesSvcCd)).getUserMgr() : vUnivToListen.getUserMgr(); 
    IUsersUpdateNotifier vUserNotifier = (IUsersUpdateNotifier)vUserMgrToListen.getAdapted(IUsersUpdateNotifier.class);
    if(vUserNotifier == null) {
     throw new ScException("Adapter IUsersUpdateNotifier not avaiable for userMgr : " + vUserMgrToListen);
    }
    // When the source is another universe, changed users are first serialized to maps and then
    // synced together inside a thread session of this universe.
    if(vUnivToListen != pUniverse) {
     vUserNotifier.addUserListener((pAccounts, pUserMgr) -> {
      JsonStandardHandler vHandler = new JsonStandardHandler();
      JsonSerializerToHandler vSer = new JsonSerializerToHandler(vHandler);
      ArrayList<Map<String, Object>> vUsers = new ArrayList<>();
      for(String vAccount: pAccounts) {
       IUser vUser = vUserMgrToListen.getUser(vAccount);
       if(vUser != null) {
        try {
         // A serialization failure is only logged, and the loop carries on with the next account.
         vUser.writeToJson(vSer, ISvcUserSyncSDialog.SERIALIZE_USER_OPTIONS);
        } catch(Exception e) {
         LogMgr.publishException(e);
        }
        vUsers.add((Map<String, Object>)vHandler.getRoot());
        vHandler.reset();
       } else {
        // Map modifiable : syncSingleRes peut y marquer l'utilisateur comme supprimé
        vUsers.add(new HashMap<>(Collections.singletonMap(IUser.PROP_account, vAccount)));
       }
      }
      // No thread session is opened when none of the accounts produced a record.
      if(!vUsers.isEmpty()) {
       pUniverse.startThreadSession();
       try { 
        for(Map<String, Object> vMap : vUsers) {
         syncSingleRes(vMap, false, null);
        }
       } finally {
        pUniverse.endThreadSession();
       }
      } 
     });
    } else {
     // Same universe: each user is serialized and synced right away, without opening a thread
     // session.
     vUserNotifier.addUserListener((pAccounts, pUserMgr) -> {
      JsonStandardHandler vHandler = new JsonStandardHandler();
      JsonSerializerToHandler vSer = new JsonSerializerToHandler(vHandler);
      for(String vAccount: pAccounts) {
       IUser vUser = vUserMgrToListen.getUser(vAccount);
       // An account whose user is gone produces a map with only the account. Having no userType,
       // it is treated as removed, unless exclusion or an adapter stops it first.
       if(vUser == null) {
        // Map modifiable : syncSingleRes peut y marquer l'utilisateur comme supprimé
        syncSingleRes(new HashMap<>(Collections.singletonMap(IUser.PROP_account, vAccount)), false, null);
        continue;
       }
       try {
        vUser.writeToJson(vSer, ISvcUserSyncSDialog.SERIALIZE_USER_OPTIONS);
       } catch(Exception e) {
        LogMgr.publishException(e);
       }
       syncSingleRes((Map<String, Object>)vHandler.getRoot(), false, null);
       vHandler.reset();
      }           
     });
    }
   });
  }
 }
 
 public void setSvcUserMgrCode(String pCode) {
  fSvcUserMgrCode = pCode;
 }

 public void setDropOnRemove(boolean pDropOnRemove) {
  fDropOnRemove = pDropOnRemove;
 }

 public void setExcludeFromSync(UserPredicate pExcludeFromSync) {
  fExcludeFromSync = pExcludeFromSync;
 }

 public void setUserFilter(UserPredicate pFilter) {
  fFilter = pFilter;
 }

 public void addUserAdapter(UserAdapter pAdapter) {
  // Order matters. An adapter added before setUserFilter runs ahead of the filter; one added after
  // it runs only on records that pass the filter. Adapters added while no filter is set always go
  // before it.
  if(fFilter == null) {
   if(fAdaptersBeforeFilter == null) {
    fAdaptersBeforeFilter = new ArrayList<>();
   }
   fAdaptersBeforeFilter.add(pAdapter);
  } else {
   if(fAdaptersAfterFilter == null) {
    fAdaptersAfterFilter = new ArrayList<>();
   }
   fAdaptersAfterFilter.add(pAdapter);
  }
 }

 public void setOnUserType(IUser.EUserType pUserType) {
  fOnUserType = pUserType;
 }

 /**
  * Base class for the user filters; by default, XML initialization returns no nested handler.
  */
 public static abstract class UserPredicate implements IPredicate<Map<String,Object>>{
  public IFragmentSaxHandler initFromXml(SvcUserSyncC pSvc, IDataResolver pDataResolver, IAdaptable pInitContext, Attributes pAttributes) {
   return null;
  }
 }

 protected static class UserJsonExpFilter extends UserPredicate {

  protected JsonExp<Boolean> fExp;
    
  @Override
  public boolean match(Map<String, Object> pEntry) {
   // The record passes when the parsed jsonExp evaluates to true on the record map.
   return fExp.matchOn(pEntry);
  }
   
  /**
   * @jsonExp "<jsonExp>"
   */
  @Override
  public IFragmentSaxHandler initFromXml(SvcUserSyncC pSvc, IDataResolver pDataResolver, IAdaptable pInitContext, Attributes pAttributes) {
   fExp = JsonExp.parseJsonExp(pAttributes.getValue("jsonExp"));
   return null;
  }
 }

 /**
  * Base class for record transformers. adapt may change the map in place, and returning null drops
  * the record.
  */
 public static abstract class UserAdapter {
  public abstract Map<String, Object> adapt(Map<String, Object> pUser) ;
  
  public IFragmentSaxHandler initFromXml(SvcUserSyncC pSvc, IDataResolver pDataResolver, IAdaptable pInitContext, Attributes pAttributes) {
   return null;
  }
 }

 public static class RemoveField extends UserAdapter {
  protected String fField;
  
  public Map<String, Object> adapt(Map<String, Object> pUser) {
   // The field is removed in place, and the same map is returned.
   pUser.remove(fField);
   return pUser;
  }
  
  /**
   * @field "<fieldToRemove>"/>
   */
  public IFragmentSaxHandler initFromXml(SvcUserSyncC pSvc, IDataResolver pDataResolver, IAdaptable pInitContext, Attributes pAttributes) {
   fField = pAttributes.getValue("field");
   return null;
  }
 }

 public static class IgnoreUserIf extends UserAdapter {
  protected String fField;
  protected String fValue;
  
  public Map<String, Object> adapt(Map<String, Object> pUser) {
   // Compared with equals against the configured string, so a non-string value never matches. For
   // example, Boolean.TRUE does not equal "true", so that user is kept.
   if(pUser.containsKey(fField) && pUser.get(fField) != null && pUser.get(fField).equals(fValue)) {
    return null;
   }
   return pUser;
  }
  
  /**
   * @field "<field>"/> <value>"<valueToStringComp>""/>
   */
  public IFragmentSaxHandler initFromXml(SvcUserSyncC pSvc, IDataResolver pDataResolver, IAdaptable pInitContext, Attributes pAttributes) {
   fField = pAttributes.getValue("field");
   fValue = pAttributes.getValue("value");
   return null;
  }
 }

 public static class SetField extends UserAdapter {
  protected String fField;
  protected Object fValue;
  
  public Map<String, Object> adapt(Map<String, Object> pUser) {
   // The configured value is set even when it is null.
   pUser.put(fField, fValue);
   return pUser;
  }
  
  /**
   * @field "<field>"/> <value>"<valeur>"/> <format>"json" ou "boolean"</format>(optionnel)
   */
  public IFragmentSaxHandler initFromXml(SvcUserSyncC pSvc, IDataResolver pDataResolver, IAdaptable pInitContext, Attributes pAttributes) {
   fField = pAttributes.getValue("field");
   fValue = getValue(pAttributes);
   return null;
  }
  
  /**
   * With format "json" the value is parsed as CDM or JSON. With "boolean" it goes through
   * parseBoolean, so "yes" gives false. Without a format it stays the raw string.
   */
  public static Object getValue(Attributes pAttributes) {
   String vFormat = pAttributes.getValue("format");
   Object vValue = pAttributes.getValue("value");
   if(vFormat != null) {
    if(vFormat.equals("json")) {
     vValue = CdmObjectBuilder.parseCdmOrJson((CharSequence)vValue);
    }
    if(vFormat.equals("boolean")) {
     vValue = Boolean.parseBoolean((String)vValue);
    }
   }
   return vValue;
  }
 }

 public static class SetFieldIf extends UserAdapter {
  protected String fField;
  protected LinkedHashMap<JsonExp<Boolean>, Object> fConditions;
  protected Object fElseValue;
  
  public Map<String, Object> adapt(Map<String, Object> pUser) {
   // Conditions are tested in insertion order, and the first one that matches sets the field.
   if(fConditions != null) {
    for(Map.Entry<JsonExp<Boolean>, Object> vEntry : fConditions.entrySet()) {
     if(vEntry.getKey().matchOn(pUser)) {
      pUser.put(fField, vEntry.getValue());
      return pUser;
     }   
    }
   }
   // With no match and no else value, the record is returned unchanged.
   if(fElseValue != null) {
    pUser.put(fField, fElseValue);
    return pUser;
   }
   return pUser;
  }
  
  /**
   * @field "<field>"/> <if condJsonExp="<conditionToEval>" value="..." format="json"/>
                      <if condJsonExp="<conditionToEval>" value="..."/>
                      <else value="..."/> (optionnel)
   */  
  public IFragmentSaxHandler initFromXml(SvcUserSyncC pSvc, IDataResolver pDataResolver, IAdaptable pInitContext, Attributes pAttributes) {
   fField = pAttributes.getValue("field");
   // A sub-loader collects the "if" and "else" children. Each "if" adds a condition and value
   // pair, and an "else" replaces the fallback value.
   return new UniverseSubLoaderBase(pSvc.getUniverse(), pDataResolver, pInitContext) {
    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
     if(pLocalName == "if") {
      if(fConditions == null) {
       fConditions = new LinkedHashMap<>();
      }
      fConditions.put(JsonExp.parseJsonExp(pAttributes.getValue("condJsonExp")), SetField.getValue(pAttributes));
     } else if(pLocalName == "else") {
      fElseValue = SetField.getValue(pAttributes);
     }
     return true;
    }
   };
  }
 }
}

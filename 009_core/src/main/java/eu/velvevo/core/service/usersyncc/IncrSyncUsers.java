/*
 * Pulls user records incrementally and hands each one to the owning sync service's syncSingleRes.
 * The records come either over HTTP from a remote /Sync endpoint or straight from a user manager
 * in the same or a sibling universe. The XML loader picks the mode: a remoteUsers element sets the
 * remote URL and a 5-second timeout, while a localUsers element sets the universe and service
 * codes. doIncrSync loops while pages remain and saves the cursor after pages that carry users, so
 * each request resumes from the last one. onConcurrentIncrSyncCall stamps fShouldReSyncAfter,
 * which forces one more pass when a sync call arrives mid-run.
 */
package eu.velvevo.core.service.usersyncc;

import com.velvevo.m.co.donnee.IDataResolver;
import com.velvevo.s.fw.utils.HUrl;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.syntax.json.JsonSerializerToHandler;
import eu.velvevo.commons.syntax.json.JsonStandardHandler;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserMgrHandler;
import eu.velvevo.commons.user.IUsersSyncS;
import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.httpclient.IHttpAccess;
import eu.velvevo.core.service.httpclient.ISvcHttpClient;
import eu.velvevo.core.service.sync.IncrSyncAbstract;
import eu.velvevo.core.service.sync.SvcSyncCAbstract;
import eu.velvevo.core.service.usersyncs.ISvcUserSyncSDialog;
import eu.velvevo.core.universe.IUniverse;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public class IncrSyncUsers extends IncrSyncAbstract {

 protected URI fUserSyncSUrl;
 protected Duration fReqTimeout;
 protected String fUserMgrUnivCd;
 protected String fUserMgrSvcCd;
 /**
  * Zero means no sync request is pending. The field is volatile because onConcurrentIncrSyncCall
  * writes it while doIncrSync may be reading it.
  */
 protected volatile long fShouldReSyncAfter;
  
 public class UserIncrSyncLoader extends IncrSyncAbstract.IncrSyncLoader {
  public UserIncrSyncLoader() { IncrSyncUsers.this.super(); }
/**
<config>
  1er cas, synchro avec un service distant :
  <remoteUsers userSyncServerUrl="<url du serveur distant>"/> (les propriétés système sont remplacées)
  
  2ème cas, synchro locale :
  <localUsers universeCd="xx" userMgrSvcCd="xx"/>
</config> 
**/   
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
   // Remote mode: system property placeholders in the URL are replaced, and "/Sync/" is appended
   // so that cursors resolve as relative paths under it.
   if(pLocalName == "remoteUsers") {
    fReqTimeout = Duration.ofMillis(5000);
    String vUrl = replaceSystemProps(pAttributes.getValue("userSyncServerUrl"));
    try {
     fUserSyncSUrl = new URI(vUrl +"/Sync/");
    } catch(Exception e1) {
     // Any failure while building the URI is rethrown wrapped in a TunneledException.
     throw TunneledException.wrap(e1);
    }
    
   } else if(pLocalName == "localUsers") {
    fUserMgrUnivCd = pAttributes.getValue("universeCd");
    fUserMgrSvcCd = pAttributes.getValue("userMgrSvcCd");
   } else {
    // Any other element is left to the base loader, which decides the return value.
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    
   }

   return true;
  }
 }
 
 @Override
 protected void doIncrSync() throws Exception {
  // This return sits before the try, so a pending fShouldReSyncAfter is kept for a later run.
  if(fSvc.isFrozen()) {
   return;
  }

  try {
   if(fUserSyncSUrl != null) {
    ISvcHttpClient vHttpClient = fSvc.getSvcHttpClient();
    IHttpAccess vAccess = vHttpClient.getHttpAccessFor(fUserSyncSUrl);
    // The timestamp is taken before the request is sent, so a concurrent call made while the
    // request is in flight is newer than it. For example, a request starts at 1000 and a call
    // arrives at 1200: 1200 > 1000, so one more request is sent even after the last page.
    long vLastReqTs = System.currentTimeMillis(); 
    HttpResponse<String> vResp =  doSyncRequest(vAccess);
    if(fSvc.isFrozen()) {
     return;
    }
    do {
     // readResponse returns true once hasMore is false. The loop stops only if, in addition, no
     // sync call arrived after this request started.
     if(readResponse(vResp) && fShouldReSyncAfter <=  vLastReqTs) {
      // On a deja tout lu et il n'y a pas eu de nouvelle demande de synchro pendant ce temps
      break;
     }
     vLastReqTs = System.currentTimeMillis(); 
     vResp =  doSyncRequest(vAccess);
    } while(!fSvc.isFrozen());
  
   } else {
    IUniverse vUnivTarget = fSvc.getUniverse();
    // Local mode: the source universe is the named sibling if universeCd is set, otherwise this
    // service's own universe.
    IUniverse vUnivFrom = fUserMgrUnivCd != null ? (IUniverse)vUnivTarget.getSiblingUniverses().get(fUserMgrUnivCd) : vUnivTarget;
    IUserMgr vUserMgr = fUserMgrSvcCd != null ? ((IUserMgrHandler)vUnivFrom.getService(fUserMgrSvcCd)).getUserMgr() : vUnivFrom.getUserMgr(); 
    IUsersSyncS vUserSyncS = (IUsersSyncS)vUserMgr.getAdapted(IUsersSyncS.class);
    JsonStandardHandler vHandler = new JsonStandardHandler();
    JsonSerializerToHandler vSer = new JsonSerializerToHandler(vHandler);
    long vLastReqTs;
    IUsersSyncS.UserSyncData vDatas;
    do {
     vLastReqTs = System.currentTimeMillis();
     
     // Across universes, users are serialized to maps inside a thread session of the source
     // universe. They are synced only after that session has ended.
     if(vUnivTarget != vUnivFrom) {
      ArrayList<Map<String, Object>> vUsers = new ArrayList<>();
      vUnivFrom.startThreadSession();
      try { 
       vDatas = vUserSyncS.syncUsers((String)getJsonCursor());
       while(vDatas.users.hasNext()) {
        IUser vUser = vDatas.users.next();
        vUser.writeToJson(vSer, ISvcUserSyncSDialog.SERIALIZE_USER_OPTIONS);
        vUsers.add((Map<String, Object>)vHandler.getRoot());
        // The handler is reset so that the next user is serialized from an empty state.
        vHandler.reset();
       }
      } finally {
       vUnivFrom.endThreadSession();
      }
      if(!vUsers.isEmpty()) {
       for(Map<String, Object> vMap : vUsers) {
        fSvc.syncSingleRes(vMap, false, null);
       }
       // The cursor is saved only when the page held users. An empty page keeps the previous
       // cursor.
       saveJsonCursor(vDatas.nextCursor);
      }
      
     } else {
      vDatas = vUserSyncS.syncUsers((String)getJsonCursor());
      while(vDatas.users.hasNext()) {
       IUser vUser = vDatas.users.next();
       vUser.writeToJson(vSer, ISvcUserSyncSDialog.SERIALIZE_USER_OPTIONS);
       fSvc.syncSingleRes((Map<String, Object>)vHandler.getRoot(), false, null);
       vHandler.reset();
      }
      // In the same universe, the cursor is saved only when it moved.
      if(!vDatas.prevCursor.equals(vDatas.nextCursor)) {
       saveJsonCursor(vDatas.nextCursor);
      }
     }
    } while(vDatas.hasMore || fShouldReSyncAfter > vLastReqTs);
   }
  } finally {
   // Runs in finally, so a failed run also clears the pending request.
   fShouldReSyncAfter = 0;
  }
 }
 
 protected HttpResponse<String> doSyncRequest(IHttpAccess pAccess) throws Exception{
  HttpRequest.Builder vReq = HttpRequest.newBuilder(buildSyncUrl())
    .header("Content-Type", "application/json")
    .timeout(fReqTimeout)
    .GET();
  return pAccess.send(vReq, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
 }
 
 /**
  * With no cursor yet, the bare base URL is used. Otherwise the URL-encoded cursor is resolved
  * against ".../Sync/"; for example, cursor "abc" gives ".../Sync/abc".
  */
 protected URI buildSyncUrl() {
  Object vCursor = getJsonCursor();
  if(vCursor == null) {
   return fUserSyncSUrl;
  }
  return fUserSyncSUrl.resolve(HUrl.encodeUrl(vCursor.toString(), "utf-8"));
 }
 /**
  * Traite la réponse a une requete de sync du service /Sync
  * Le json retourné est de type:
  * Structure {"hasMore":true, "nextCursor":"...", "users": [{...},{...}, {...}, ...]}
  * où hasMore indique s'il reste des utilisateurs à lire, nextCursor le prochain curseur et users la liste des états des utilisateurs
  * 
  * @param pResp réponse du service.
  * @return true si tout a été lu.
  */
 protected boolean readResponse(HttpResponse<String> pResp)  {
  // Any status other than 200 aborts the sync with the URI, the status and the body in the
  // message.
  if(pResp.statusCode() != 200) {
   throw new ScException("Users incremental synchro failed: request to " + pResp.uri() + " return " + pResp.statusCode() + "\n" + pResp.body());
  }
  String vJson = pResp.body();
  Map<String, Object> vSyncResult = (Map<String, Object>)new JsonParser().parseValue(vJson);
  boolean vHasNext = Options.isTrue(vSyncResult.get("hasMore"));
  List<Map<String, Object>> vUsers = (List<Map<String, Object>>)vSyncResult.get("users");
  
  // The cursor is advanced only after every user in the page has been synced, so a failure
  // part-way leaves the old cursor in place.
  if(vUsers.size() > 0) {
   String vNextCursor = (String)vSyncResult.get("nextCursor");
   for(Map<String, Object> vUser : vUsers) {
    fSvc.syncSingleRes(vUser, false, null);
   }
   saveJsonCursor(vNextCursor);
  }
  return !vHasNext;
 }
 
 @Override
 protected void onConcurrentIncrSyncCall() {
  fShouldReSyncAfter =  System.currentTimeMillis();
 }
 
 @Override
 protected Object checkExternalCursor(Object pCursor) {
  // A null cursor becomes the empty string, a string is kept as it is, and any other type is
  // rejected.
  if(pCursor == null) {
   return "";
  }
  if(pCursor instanceof String) {
   return pCursor;
  }
  throw new ScException("User synchro cursor must be a string");  
 }
 
 @Override
 public IFragmentSaxHandler initFromXml(SvcSyncCAbstract pSvc, IDataResolver pDataResolver, IAdaptable pInitContext, Attributes pAttributes) {
  // The owning service is stored here before the loader is returned, because the loader and
  // doIncrSync both use fSvc.
  fSvc = pSvc;
  return new UserIncrSyncLoader();
 }
}

/*
 * Pushes user-change notifications to WebSocket clients that subscribe to them. initAndLinkSvcs
 * resolves the user manager and WebSocket exec frame, then registers this service as session
 * listener and as JSON handler for its service code. startSvc creates the subscription map and
 * registers with the user manager's update notifier. A JSON message with a listen field adds a
 * subscription for the sending endpoint, and one without it removes one. On each user change, a
 * shared event object builds each message kind lazily and sends every endpoint the accounts
 * message, the users message or both, by its subscriptions.
 */
package eu.velvevo.core.service.userchanges;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserMgrHandler;
import eu.velvevo.commons.user.IUsersUpdateNotifier;
import eu.velvevo.commons.util.collections.SecuredBag;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.execframe.websocket.IExecFrameWsServer;
import eu.velvevo.core.execframe.websocket.IWsEndPoint;
import eu.velvevo.core.execframe.websocket.IWsJsonMsgHandler;
import eu.velvevo.core.execframe.websocket.IWsSessionListener;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.service.usersyncs.ISvcUserSyncSDialog;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SvcUserChanges extends SvcBase implements IWsSessionListener, IWsJsonMsgHandler, IUsersUpdateNotifier.IUserListener{
	
	public static final TracePoint sTrace = TraceMgr.register(SvcUserChanges.class.getName());
	
	public static final String SVC_userChanges = "userChanges";
	
	public static final String FIELD_listen = "listen";
	public static final String FIELD_subscriptId = "subscriptId";
	public static final String FIELD_users = "users";
	public static final String FIELD_accounts = "accounts";
	
	
	/**
	 * account subscribers get only the changed account names; sync subscribers get the serialized
	 * users.
	 */
	public static enum ESubscripMode {
		account,
		sync
	}
	
	protected String fWsExecFrameCd;
	protected IExecFrameWsServer fWsExecFrame;
	
	protected String fSvcUserMgrCode;
	protected IUserMgr fUserMgr;
	
	/**
	 * Keyed by endpoint remote id; null before startSvc and after stopSvc, which each handler
	 * checks through a local copy.
	 */
	protected ConcurrentHashMap<String, WsSubscription> fWsListeners;
	
	
	/**
	 * equals compares only the id, so mode plays no part when a subscription is matched for adding
	 * or removal.
	 */
	protected static class UserSubscription {
		
		public String fSubscriptionId;
		public ESubscripMode fMode;
		
		public UserSubscription(String pSubcriptionId) {
			fSubscriptionId = pSubcriptionId;
		}
		
		public UserSubscription(String pSubcriptionId, ESubscripMode pMode) {
			fSubscriptionId = pSubcriptionId;
			fMode = pMode;
		}
		
		public boolean match(Map<String, Object> pProps) {
			return true;
		}
		
		@Override
		public boolean equals(Object pObj) {
			return ((UserSubscription)pObj).fSubscriptionId.equals(fSubscriptionId);
		}
	}
	
	/**
	 * All subscriptions held by one WebSocket endpoint.
	 */
	protected static class WsSubscription extends SecuredBag<UserSubscription> {
	
		public IWsEndPoint fEndPoint;
		
		public WsSubscription(IWsEndPoint pEndPoint) {
			fEndPoint = pEndPoint;
		}
		
		public void addSubscription(ESubscripMode pMode, String pSubcriptId, Map<String, Object> pFilters) {
			// A null id is stored as the empty string, matching the same normalization on removal.
			if(pSubcriptId == null) pSubcriptId = "";
			addOnce(new UserSubscription(pSubcriptId, pMode));
		}
		
		/**
		 * Returns true when no subscription remains, which tells the caller to drop the endpoint's
		 * map entry.
		 */
		public boolean removeSubscription(String pSubcriptId) {
			if(pSubcriptId == null) pSubcriptId = "";
			remove(new UserSubscription(pSubcriptId));
			return fEntries.isEmpty();
		}
		
		/**
		 * Sends at most one message per mode whatever the subscription count: two account
		 * subscriptions and one sync subscription yield one accounts message and one users
		 * message. Send failures are logged here, so the loop over endpoints goes on.
		 */
		public void dispatch(UserEventData pEvent) {
			boolean vModeAccount = false;
			boolean vModeSync = false;
			for(UserSubscription vSubscription : this.asFrozenList()) {
				// Any mode other than sync, including null, counts as account.
				if(vSubscription.fMode == ESubscripMode.sync) vModeSync = true;
				else vModeAccount = true;
			}
			if(vModeAccount) {
				try {
					fEndPoint.sendMsg(pEvent.getAccountsMsg());
				} catch (Exception e) {
					LogMgr.publishException(e);
				}
			}
			if(vModeSync) {
				try {
					fEndPoint.sendMsg(pEvent.getSyncMsg());
				} catch (Exception e) {
					LogMgr.publishException(e);
				}
			}
		}
	}
	
	/**
	 * One instance per change notification, shared by all endpoints so each message string is
	 * built at most once.
	 */
	protected class UserEventData {
		
		public Collection<String> accounts;
		
		protected String fAccountsMsg; // pour le mode account
		protected String fSynchMsg; // pour le mode sync
		
		public UserEventData(Collection<String> pAccounts){
			accounts = pAccounts;
		}
		
		protected String getAccountsMsg() {
			if(fAccountsMsg == null) {
				// The pooled builder goes back to the pool through getStringAndFreeStringBuilder.
				StringBuilder vSb = PoolBuffers.popStringBuilder();
				JsonSerializer vJson = new JsonSerializer(vSb);
				vJson.startObject();
				fWsExecFrame.initMsg(vJson, getSvcCode());
				vJson.key(FIELD_accounts).valArray(accounts);
				vJson.endObject();
				fAccountsMsg = PoolBuffers.getStringAndFreeStringBuilder(vSb);
			}
			return fAccountsMsg;
		}
		
		protected String getSyncMsg() {
			if(fSynchMsg == null) {
				StringBuilder vSb = PoolBuffers.popStringBuilder();
				JsonSerializer vJson = new JsonSerializer(vSb);
				vJson.startObject();
				fWsExecFrame.initMsg(vJson, getSvcCode());
				vJson.key(FIELD_users).startArray();
				IUserMgr vUserMgr = getUserMgr();
				for(String vAccount : accounts) {
					IUser vUser = vUserMgr.getUser(vAccount);
					// Accounts the user manager cannot resolve are sent as an object holding only
					// the account name.
					if(vUser != null) {
						try {
							vUser.writeToJson(vJson, ISvcUserSyncSDialog.SERIALIZE_USER_OPTIONS);
						} catch (Exception e) {
							// Checked serialization errors are rethrown unchecked, so this message
							// is not built.
							throw TunneledException.wrap(e);
						}
					} else {
						vJson.startObject().key(IUser.PROP_account).valString(vAccount).endObject();
					}
				}
				vJson.endArray();
				vJson.endObject();
				fSynchMsg = PoolBuffers.getStringAndFreeStringBuilder(vSb);
			}
			return fSynchMsg;
		}
	}
	
	public IUserMgr getUserMgr(){
		return fUserMgr;
	}
	
	@Override
	public void initAndLinkSvcs(){
		super.initAndLinkSvcs();
		// A configured user manager service code takes precedence over the universe's default
		// manager; a service that yields no manager is an error.
		if (fSvcUserMgrCode != null){
			fUserMgr =((IUserMgrHandler)fUnivers.getService(fSvcUserMgrCode)).getUserMgr();
			if( fUserMgr == null ){
				throw new ScException("SvcUserChanges do not found UserMgr: " + fSvcUserMgrCode);
			}
		}else{
			fUserMgr = fUnivers.getUserMgr();
		}
		// The frame code must name a WebSocket server frame, since the cast and the registrations
		// below rely on it.
		fWsExecFrame = (IExecFrameWsServer)getUniverse().getExecFrame(fWsExecFrameCd);
		fWsExecFrame.addSessionListener(this); 
		fWsExecFrame.setJsonMsgHandler(getSvcCode(), this);
	}
	
	@Override
	public void startSvc(List<IService.ISvcCycleChainedStep> pNextSteps){
		// Created before registering as a user listener so a notification arriving at once finds
		// the map.
		fWsListeners = new ConcurrentHashMap<>();
		IUsersUpdateNotifier vUserNotifier = (IUsersUpdateNotifier)getUserMgr().getAdapted(IUsersUpdateNotifier.class);
		if(vUserNotifier == null) {
			throw new ScException("Adapter IUsersUpdateNotifier not avaiable for userMgr : "+getUserMgr());
		}
		vUserNotifier.addUserListener(this);
	}

	@Override
	public void stopSvc(List<IService.ISvcCycleChainedStep> pNextSteps){
		super.stopSvc(pNextSteps);
		// With the map null, later messages, socket closes and change notifications return at
		// once.
		fWsListeners = null;
	}
	
	@Override
	public ISvcDialog newDialog(){
		return null;
	}

	@Override
	public void onJsonMsg(@NotNull Map<String, Object> pMsg, @NotNull IWsEndPoint pEndPoint, @Nullable IUser pUser){
		// Local copy so a concurrent stopSvc cannot null the map partway through the call.
		final ConcurrentHashMap<String, WsSubscription> vListeners = fWsListeners;
		if(vListeners == null) return;
		
		String vListen = (String)pMsg.get(FIELD_listen);
		String vSubsId = (String)pMsg.get(FIELD_subscriptId);
		if (vListen != null){
			final ESubscripMode vMode;
			if (vListen.equals(ESubscripMode.account.name())){
				// In enhanced security mode each listen mode has its own permission, checked
				// before the subscription is added.
				if(ScSecurity.isEnhancedSecurity()){
					getUniverse().checkPermission(SvcUserChanges_Perms.listen_account);
				}
				vMode = ESubscripMode.account;
			}else if (vListen.equals(ESubscripMode.sync.name())){
				if(ScSecurity.isEnhancedSecurity()){
					getUniverse().checkPermission(SvcUserChanges_Perms.listen_sync);
				}
				vMode = ESubscripMode.sync;
			}else{
				// Unknown modes add nothing; the trace is written only when tracing is enabled.
				if(sTrace.isEnabled()) LogMgr.publishTrace("Listen mode unknown : " + vListen);
				return;
			}
			// ConcurrentHashMap.compute runs atomically per key, so creating an endpoint's bag and
			// adding to it cannot interleave with a removal for the same endpoint.
			vListeners.compute(pEndPoint.getRemoteId(), (pK, pSubs) -> {
				if(pSubs == null) pSubs = new WsSubscription(pEndPoint);
				pSubs.addSubscription(vMode, vSubsId, pMsg);
				return pSubs;
			});
		} else {
			// Returning null from compute deletes the key; an endpoint with no entry stays without
			// one.
			vListeners.compute(pEndPoint.getRemoteId(), (pK, pSubs) -> {
				if (pSubs != null && pSubs.removeSubscription(vSubsId)) {
					//Si plus aucune subscription on supprime l'entrée.
					return null;
				}
				return pSubs;
			});
		}
	}
	
	@Override
	public void onWsSessionOpened(IWsEndPoint pEndPoint){
	}
	
	@Override
	public void onWsSessionClosed(IWsEndPoint pEndPoint, int pStatusCode, String pReason){
		final ConcurrentHashMap<String, WsSubscription> vListeners = fWsListeners;
		if(vListeners == null) return;
		String vRemoteId = pEndPoint.getRemoteId();
		// Drops all subscriptions of the closed endpoint at once.
		if(vRemoteId != null) vListeners.remove(vRemoteId);
	}

	
	@Override
	public void onUsersChanged(Collection<String> pAccounts, IUserMgr pUserMgr){
		final ConcurrentHashMap<String, WsSubscription> vListeners = fWsListeners;
		if(vListeners == null) return;
		UserEventData vEvent = new UserEventData(pAccounts);
		for(WsSubscription vSubscription : vListeners.values()) {
			vSubscription.dispatch(vEvent);
		}
	}
	
	public void setWsExecFrameCode(String pCd){
		fWsExecFrameCd = pCd;
	}

	
	public void setSvcUserMgrCode(String pCode){
		fSvcUserMgrCode = pCode;
	}
}

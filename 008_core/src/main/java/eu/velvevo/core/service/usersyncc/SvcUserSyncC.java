/*
 * Applies user change records to a user manager. Records arrive either from a websocket
 * "userChanges" subscription or from the update notifier of a user manager in this or a sibling
 * universe, and each is turned into a mutable map and passed to syncSingleRes. That method runs
 * the map through a match predicate, a first adapter chain, a user-type check and a filter, then
 * updates, flags as deleted or deletes the user through the manager's IUsersUpdater adapter.
 * initAndLinkSvcs must resolve fUserMgr before any record is synced, and startSvc wires the record
 * source. The nested predicate and adapter classes are built from XML attributes through their
 * initFromXml methods.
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
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;

/**
 * Synchronizes the users of a user manager from remote or sibling-universe user changes.
 */
public class SvcUserSyncC extends SvcSyncCAbstract {

  /**
   * Code of the service whose IUserMgrHandler supplies the target manager; when null, the
   * universe's own user manager is used.
   */
  protected String fSvcUserMgrCode;
  
  /**
   * Target manager, resolved in initAndLinkSvcs; null before that call.
   */
  protected IUserMgr fUserMgr;

  /**
   * Records for which this predicate does not match are skipped entirely, before any adapter runs.
   */
  protected UserPredicate fExcludeFromSync;

  /**
   * When true, removed or filtered-out users are deleted from the manager; when false, they are
   * kept and updated with isDeleted set to true.
   */
  protected boolean fDropOnRemove;

  /**
   * Adapters added while no filter was set; they run on every record that passes fExcludeFromSync.
   */
  protected List<UserAdapter> fAdaptersBeforeFilter;

  /**
   * Records this predicate rejects are treated as removals rather than updates.
   */
  protected UserPredicate fFilter;

  /**
   * Adapters added after a filter was set; they run only on records that survive the removal test.
   */
  protected List<UserAdapter> fAdaptersAfterFilter;

  /**
   * When set, records whose userType differs from this constant's string form are ignored; records
   * without a userType are not ignored by this check.
   */
  protected IUser.EUserType fOnUserType;

  public IUserMgr getUserMgr() {
    return fUserMgr;
  }
  
  @Override
  public void syncSingleRes(Map<String, Object> pResSyncData, boolean pForce, Map<String, Object> pSessionProps) {
    // A configured predicate acts as a gate: only records it matches continue.
    if(fExcludeFromSync != null && !fExcludeFromSync.match(pResSyncData)) {
      return;
    }

    if(fAdaptersBeforeFilter != null) {
      // Each adapter receives the previous adapter's output; a null result drops the record with
      // no update or deletion.
      for(UserAdapter vAdapter : fAdaptersBeforeFilter) {
        pResSyncData = vAdapter.adapt(pResSyncData);
        if(pResSyncData == null) {
          return;
        }
      }
    }

    // Looked up on every call, so it always targets the manager resolved at link time.
    IUsersUpdater vUpdater = (IUsersUpdater)fUserMgr.getAdapted(IUsersUpdater.class);
    String vAccount = (String)pResSyncData.get(IUser.PROP_account);

    // Only a present userType that differs is rejected, so a map holding only an account still
    // reaches the removal branch below.
    if(fOnUserType != null && pResSyncData.get(IUser.PROP_userType) != null && !pResSyncData.get(IUser.PROP_userType).equals(fOnUserType.toString())) {
      return;
    }

    // Three cases count as a removal: no userType key (as in the account-only maps built for users
    // the notifier no longer finds), isDeleted being Boolean.TRUE, or a configured filter
    // rejecting the record.
    if(!pResSyncData.containsKey(IUser.PROP_userType) || pResSyncData.get(IUser.PROP_isDeleted) == Boolean.TRUE || fFilter != null && !fFilter.match(pResSyncData)) {
      if(fDropOnRemove) {
        vUpdater.deleteUser(vAccount);
      }
      else {
        // Writes into the incoming map, so removal records must be mutable maps.
        pResSyncData.put(IUser.PROP_isDeleted, Boolean.TRUE);
        vUpdater.updateUser(vAccount, pResSyncData);
      }
    }
    else {
      if(fAdaptersAfterFilter != null) {
        for(UserAdapter vAdapter : fAdaptersAfterFilter) {
          pResSyncData = vAdapter.adapt(pResSyncData);
          if(pResSyncData == null) {
            return;
          }
        }
      }
      // Added only on the update path, after the post-filter adapters, so adapters cannot remove
      // it.
      pResSyncData.put("CreateGroupIfNone", Boolean.TRUE);
      vUpdater.updateUser(vAccount, pResSyncData);
    }

  }

  @Override
  protected void buildSubscriptionWsMsg(JsonSerializer pSer) {
    // Subscription message: the exec frame's common header for "userChanges", listen mode "sync",
    // and this service's code as subscription id.
    pSer.startObject();
    fWsExecFrame.initMsg(pSer, "userChanges");
    pSer.key("listen").valString(SvcUserChanges.ESubscripMode.sync.name());
    pSer.key("subscriptId").valString(getSvcCode());
    pSer.endObject();
  }

  @Override
  protected void syncFromWsMsg(Map<String, Object> pWsMsg) {
    List<Map<String, Object>> vUsers = (List<Map<String, Object>>)pWsMsg.get("users");
    // Each user is synced independently; a failure is logged and the loop moves on to the next
    // user.
    for(Map<String, Object> vUser : vUsers) {
      try {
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
    super.initAndLinkSvcs();
    if(fSvcUserMgrCode != null) {
      // A code naming a service whose manager is null fails startup with an ScException rather
      // than leaving fUserMgr null.
      fUserMgr = ((IUserMgrHandler)fUnivers.getService(fSvcUserMgrCode)).getUserMgr();
      if(fUserMgr == null) {
        throw new ScException("SvcUserSyncC do not found UserMgr: " + fSvcUserMgrCode);
      }
    }
    else {
      fUserMgr = fUnivers.getUserMgr();
    }
  }

  @Override
  public void startSvc(List<IService.ISvcCycleChainedStep> pNextSteps) {
    super.startSvc(pNextSteps);
    // The websocket source takes precedence; the universe listeners are only registered when no
    // exec frame code is configured.
    if(fListenWsExecFrameCd != null) {
      fWsExecFrame = (IExecFrameWsClient)getUniverse().getExecFrame(fListenWsExecFrameCd);
      EndPointServer vEndPoint = fWsExecFrame.getEndPointByRemoteId(fListenWsServerId);
      // This service handles incoming "userChanges" messages and session events, which drive
      // syncFromWsMsg and the subscription message.
      vEndPoint.addJsonMsgHandler("userChanges", this);
      vEndPoint.addSessionListener(this);
    }
    else if(fListenChangesSvcCd != null || fListenChangesUniverseCd != null) {
      ((IUniverse.IUniverseInternal)fUnivers).addUniverseEventListener("afterSiblingUniversesInited", (pCodeEvent, pFrom, pUniverse, pOptions) -> {
        // A configured universe code selects a sibling universe; otherwise the source is the
        // universe raising the event.
        IUniverse vUnivToListen = fListenChangesUniverseCd != null ? (IUniverse)pUniverse.getSiblingUniverses().get(fListenChangesUniverseCd) : pUniverse;
        // A configured service code selects that service's manager in the source universe;
        // otherwise its default user manager is used.
        IUserMgr vUserMgrToListen = fListenChangesSvcCd != null ? ((IUserMgrHandler)vUnivToListen.getService(fListenChangesSvcCd)).getUserMgr() : vUnivToListen.getUserMgr();
        IUsersUpdateNotifier vUserNotifier = (IUsersUpdateNotifier)vUserMgrToListen.getAdapted(IUsersUpdateNotifier.class);
        if(vUserNotifier == null) {
          throw new ScException("Adapter IUsersUpdateNotifier not avaiable for userMgr : " + vUserMgrToListen);
        }
        // A manager in another universe gets a listener that collects all changed users first and
        // syncs them inside one thread session of this universe; a manager in the same universe
        // gets a listener that syncs each user as it is serialised, without opening a session.
        if(vUnivToListen != pUniverse) {
          vUserNotifier.addUserListener((pAccounts, pUserMgr) -> {
            // One handler and serializer are reused for every account; the handler is reset after
            // each root is taken so the next user starts a fresh map.
            JsonStandardHandler vHandler = new JsonStandardHandler();
            JsonSerializerToHandler vSer = new JsonSerializerToHandler(vHandler);
            ArrayList<Map<String, Object>> vUsers = new ArrayList();
            for(String vAccount : pAccounts) {
              IUser vUser = vUserMgrToListen.getUser(vAccount);
              if(vUser != null) {
                try {
                  vUser.writeToJson(vSer, ISvcUserSyncSDialog.SERIALIZE_USER_OPTIONS);
                } catch(Exception e) {
                  LogMgr.publishException(e);
                }
                vUsers.add((Map<String, Object>)vHandler.getRoot());
                vHandler.reset();
              }
              else {
                // Removed user: mutable map, it may be flagged as deleted during the sync.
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
                // The session is closed in finally so a failing sync still releases it.
                pUniverse.endThreadSession();
              }
            }
          });
        }
        else {
          vUserNotifier.addUserListener((pAccounts, pUserMgr) -> {
            JsonStandardHandler vHandler = new JsonStandardHandler();
            JsonSerializerToHandler vSer = new JsonSerializerToHandler(vHandler);
            for(String vAccount : pAccounts) {
              IUser vUser = vUserMgrToListen.getUser(vAccount);
              if(vUser == null) {
                // Removed user: mutable map, it may be flagged as deleted during the sync.
                syncSingleRes(new HashMap<>(Collections.singletonMap(IUser.PROP_account, vAccount)), false, null);
                continue;
              }
              try {
                vUser.writeToJson(vSer, ISvcUserSyncSDialog.SERIALIZE_USER_OPTIONS);
              } catch(Exception e) {
                LogMgr.publishException(e);
              }

              // The serialised map is synced before the reset, so the next account gets its own
              // root.
              syncSingleRes((Map<String, Object>)vHandler.getRoot(), false, null);
              vHandler.reset();
            }
          });
        }
      });
    }
  }

  

  public void setSvcUserMgrCode(String pCode) {
    this.fSvcUserMgrCode = pCode;
  }

  public void setDropOnRemove(boolean pDropOnRemove) {
    this.fDropOnRemove = pDropOnRemove;
  }

  public void setExcludeFromSync(UserPredicate pExcludeFromSync) {
    this.fExcludeFromSync = pExcludeFromSync;
  }

  public void setUserFilter(UserPredicate pFilter) {
    this.fFilter = pFilter;
  }

  /**
   * Placement depends on call order: with adapter A added, then setUserFilter(F), then adapter B,
   * A runs before F on every record and B runs after F only on kept users.
   */
  public void addUserAdapter(UserAdapter pAdapter) {
    if(fFilter == null) {
      if(fAdaptersBeforeFilter == null) {
        fAdaptersBeforeFilter = new ArrayList<>();
      }
      fAdaptersBeforeFilter.add(pAdapter);
    }
    else {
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
   * Base for record predicates; initFromXml returns null, meaning no nested XML elements are read.
   */
  public abstract static class UserPredicate implements IPredicate<Map<String, Object>> {

    public IFragmentSaxHandler initFromXml(SvcUserSyncC pSvc, IDataResolver pDataResolver, IAdaptable pInitContext, Attributes pAttributes) {
      return null;
    }
  }

  /**
   * Predicate whose result comes from a JsonExp read from the "jsonExp" attribute and evaluated on
   * the user map.
   */
  protected static class UserJsonExpFilter extends UserPredicate {

    protected JsonExp<Boolean> fExp;

    @Override
    public boolean match(@NotNull Map<String, Object> pEntry) {
      return fExp.matchOn(pEntry);
    }

    @Override
    public IFragmentSaxHandler initFromXml(SvcUserSyncC pSvc, IDataResolver pDataResolver, IAdaptable pInitContext, Attributes pAttributes) {
      fExp = JsonExp.parseJsonExp(pAttributes.getValue("jsonExp"));
      return null;
    }
  }

  /**
   * Record transformer: returns the same map after changing it, or null to stop processing of that
   * record.
   */
  public abstract static class UserAdapter {

    public abstract Map<String, Object> adapt(Map<String, Object> pUser);

    public IFragmentSaxHandler initFromXml(SvcUserSyncC pSvc, IDataResolver pDataResolver, IAdaptable pInitContext, Attributes pAttributes) {
      return null;
    }
  }

  /**
   * Removes the key named by the "field" attribute; a missing key leaves the map unchanged.
   */
  public static class RemoveField extends UserAdapter {

    protected String fField;

    @Override public Map<String, Object> adapt(Map<String, Object> pUser) {
      pUser.remove(fField);
      return pUser;
    }

    @Override public IFragmentSaxHandler initFromXml(SvcUserSyncC pSvc, IDataResolver pDataResolver, IAdaptable pInitContext, Attributes pAttributes) {
      this.fField = pAttributes.getValue("field");
      return null;
    }
  }
  
  /**
   * Drops the record when the field equals the "value" attribute string; since comparison uses
   * equals on the stored object, a Boolean true never matches the string "true".
   */
  public static class IgnoreUserIf extends UserAdapter {

    protected String fField;

    protected String fValue;

    @Override public Map<String, Object> adapt(Map<String, Object> pUser) {
      if(pUser.containsKey(fField) && pUser.get(fField) != null && pUser.get(fField).equals(fValue)) {
        return null;
      }
      return pUser;
    }

    @Override public IFragmentSaxHandler initFromXml(SvcUserSyncC pSvc, IDataResolver pDataResolver, IAdaptable pInitContext, Attributes pAttributes) {
      this.fField = pAttributes.getValue("field");
      this.fValue = pAttributes.getValue("value");
      return null;
    }
  }

  /**
   * Unconditionally puts a fixed value, converted once at configuration time, under the named
   * field.
   */
  public static class SetField extends UserAdapter {

    protected String fField;

    protected Object fValue;

    @Override public Map<String, Object> adapt(Map<String, Object> pUser) {
      pUser.put(fField, fValue);
      return pUser;
    }

    @Override public IFragmentSaxHandler initFromXml(SvcUserSyncC pSvc, IDataResolver pDataResolver, IAdaptable pInitContext, Attributes pAttributes) {
      this.fField = pAttributes.getValue("field");
      this.fValue = getValue(pAttributes);
      return null;
    }

    public static Object getValue(Attributes pAttributes) {
      return getValue(pAttributes.getValue("format"), pAttributes.getValue("value"));
    }

    /**
     * Conversion by format: "json" parses the text as CDM or JSON, wrapping a parse error in a
     * TunneledException; "boolean" yields true only for "true" in any case; any other or absent
     * format keeps the raw string.
     */
    public static Object getValue(@Nullable String pFormat, @NotNull String pValue) {
      if(pFormat != null) {
        if(pFormat.equals("json")) {
          try { return CdmObjectBuilder.parseCdmOrJson(pValue); } catch(Exception e) { throw TunneledException.wrap(e); }
        }
        if(pFormat.equals("boolean")) {
          return Boolean.parseBoolean(pValue);
        }
      }
      return pValue;
    }

  }

  /**
   * Sets the field from the first matching condition, in the order the "if" elements appeared;
   * without a match the "else" value is used if set, otherwise the map is left unchanged.
   */
  public static class SetFieldIf extends UserAdapter {

    protected String fField;

    protected LinkedHashMap<JsonExp<Boolean>, Object> fConditions;

    protected Object fElseValue;

    @Override public Map<String, Object> adapt(Map<String, Object> pUser) {
      if(fConditions != null) {
        for(Map.Entry<JsonExp<Boolean>, Object> vEntry : fConditions.entrySet()) {
          if(vEntry.getKey().matchOn(pUser)) {
            pUser.put(fField, vEntry.getValue());
            return pUser;
          }
        }
      }
      if(fElseValue != null) {
        pUser.put(fField, fElseValue);
        return pUser;
      }
      return pUser;
    }

    @Override public IFragmentSaxHandler initFromXml(SvcUserSyncC pSvc, IDataResolver pDataResolver, IAdaptable pInitContext, Attributes pAttributes) {
      this.fField = pAttributes.getValue("field");
      // The returned sub-loader reads nested "if" elements (condJsonExp plus a value) and an
      // "else" element, each value converted through SetField.getValue.
      return new UniverseSubLoaderBase(pSvc.getUniverse(), pDataResolver, pInitContext) {

        @Override protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
          if(pLocalName == "if") {
            if(fConditions == null) {
              fConditions = new LinkedHashMap<>();
            }

            fConditions.put(JsonExp.parseJsonExp(pAttributes.getValue("condJsonExp")), SetField.getValue(pAttributes));
          }
          else if(pLocalName == "else") {
            fElseValue = SetField.getValue(pAttributes);
          }
          return true;
        }
      };
    }
  }

  /**
   * Like SetFieldIf but edits a list held in the field; a matching condition with no action stops
   * the search and leaves the field unchanged.
   */
  public static class SetFieldListIf extends UserAdapter {

    protected String fField;

    protected LinkedHashMap<JsonExp<Boolean>, ISetFieldListIfAction> fConditions;

    protected ISetFieldListIfAction fElseValue;

    @Override public Map<String, Object> adapt(Map<String, Object> pUser) {
      if(fConditions != null) {
        for(Map.Entry<JsonExp<Boolean>, ISetFieldListIfAction> vEntry : fConditions.entrySet()) {
          if(vEntry.getKey().matchOn(pUser)) {
            // The action receives the current field value and its result replaces it, so a null
            // result clears the field.
            if(vEntry.getValue() != null) {
              pUser.put(fField, vEntry.getValue().execute(pUser.get(fField)));
            }
            return pUser;
          }
        }
      }
      if(fElseValue != null) {
        if(fElseValue != null) {
          pUser.put(fField, fElseValue.execute(pUser.get(fField)));
        }
        return pUser;
      }
      return pUser;
    }

    @Override public IFragmentSaxHandler initFromXml(SvcUserSyncC pSvc, IDataResolver pDataResolver, IAdaptable pInitContext, Attributes pAttributes) {
      this.fField = pAttributes.getValue("field");
      // Nested "if" and "else" elements are read as in SetFieldIf, but each yields a list action
      // instead of a value.
      return new UniverseSubLoaderBase(pSvc.getUniverse(), pDataResolver, pInitContext) {

        @Override protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
          if(pLocalName == "if") {
            if(fConditions == null) {
              fConditions = new LinkedHashMap<>();
            }

            fConditions.put(JsonExp.parseJsonExp(pAttributes.getValue("condJsonExp")), ISetFieldListIfAction.getValue(pAttributes));
          }
          else if(pLocalName == "else") {
            fElseValue = ISetFieldListIfAction.getValue(pAttributes);
          }
          return true;
        }
      };
    }

    private interface ISetFieldListIfAction {

      @Nullable Object execute(@Nullable Object pList);

      /**
       * "adds" takes precedence over "set"; each listed entry is converted with the shared
       * "format" attribute, and with neither attribute the action is null. A "position" attribute
       * must be an integer.
       */
      static @Nullable ISetFieldListIfAction getValue(Attributes pAttributes) {

        Integer vPosition = pAttributes.getValue("position") != null ? Integer.valueOf(pAttributes.getValue("position")) : null;
        if(pAttributes.getValue("adds") != null) {
          return new SetFieldListIfActionAdds(vPosition, Arrays.stream(ObjectConverter.getStringList(pAttributes.getValue("adds"))).map(entry -> SetField.getValue(pAttributes.getValue("format"), entry)).toList());
        }
        else if (pAttributes.getValue("set") != null) {
          return new SetFieldListIfActionSet(vPosition, Arrays.stream(ObjectConverter.getStringList(pAttributes.getValue("set"))).map(entry -> SetField.getValue(pAttributes.getValue("format"), entry)).toList());
        }

        return null;
      }

    }

    /**
     * Inserts the configured values into the current list, returning that same list.
     */
    private static class SetFieldListIfActionAdds implements ISetFieldListIfAction {

      @Nullable protected Integer fPosition;

      protected List<Object> fValue;

      SetFieldListIfActionAdds(@Nullable Integer pPosition, List<Object> pValue) {
        this.fPosition = pPosition;
        this.fValue = pValue;
      }

      @Override
      public @Nullable Object execute(@Nullable Object pList) {
        // With no current value the configured list itself becomes the field value.
        if(pList == null) {
          return fValue;
        }
        if(pList instanceof List) {
          // An insertion index must be between zero and the list size, as List.addAll requires.
          if(fPosition != null) {
            ((List)pList).addAll(fPosition, fValue);
          }
          else {
            ((List)pList).addAll(fValue);
          }
          return pList;
        }
        // A non-list field value makes the result null, clearing the field.
        return null;
      }
    }

    /**
     * Replacing variant: without a position the configured list replaces the current one.
     */
    private static class SetFieldListIfActionSet extends SetFieldListIfActionAdds {

      /**
       * Holds the same list as the inherited field, which it hides inside this class.
       */
      protected Object fValue;

      SetFieldListIfActionSet(@Nullable Integer pPosition, List<Object> pValue) {
        super(pPosition, pValue);
        this.fValue = pValue;
      }

      @Override
      public @Nullable Object execute(@Nullable Object pList) {
        if(pList == null) {
          return fValue;
        }
        if(pList instanceof List) {
          if(fPosition == null) {
            return fValue;
          }
          ((List)pList).set(fPosition, fValue);
          return pList;
        }
        return null;
      }
    }
  }

}

/*
 * A task node of a database workspace, addressed by "/~annot/<scId>" and backed by a cached
 * StatelessSrcAnnot read from its own record. The record is found lazily, through the scId index
 * when the database has one, otherwise by scanning the records that link to the workspace root as
 * tasks. Reads use the cached task without reloading it; only changes and removeSrc read it again.
 * Each change goes through xUpdate, which reuses or opens the thread's database, reloads the task
 * inside an optimistic update and commits, rolling back on any failure. Between startUpdateFields
 * and endUpdateFields changes are queued and then applied together in one call.
 */
package eu.velvevo.wspodb.wsp.act;

import com.orientechnologies.orient.core.id.ORID;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.act.IAct;
import com.velvevo.src.act.IActSchedulable;
import com.velvevo.src.act.IActTouchedContent;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.fields.IFieldsAspect;
import com.velvevo.src.feature.fields.IFieldsUpdaterAspect;
import com.velvevo.src.feature.responsibility.IInvolvedUser;
import com.velvevo.src.feature.responsibility.IRespAspect;
import com.velvevo.src.feature.tasks.ISrcTask;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.index.IIndexMonoDbMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.utils.OptimisticUpdateAbstract;
import eu.velvevo.wspodb.config.WspOdbSchema;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.act.StatelessSrcAnnot;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.ValueScId;
import eu.velvevo.wspodb.struct.lib.act.ValueRevLinksAct;
import eu.velvevo.wspodb.struct.lib.act.ValueTask;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;
import eu.velvevo.wspodb.wsp.src.OdbWspSrcNodeAbstract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/**
 * A task of a database workspace ("/~annot/&lt;scId&gt;"): a record of its own (not in the tree)
 * holding the task extension, linked to the root of its workspace. Its id is the RID of that
 * record. Each change runs in a transaction on the record read again (the changes made between
 * startUpdateFields and endUpdateFields in one transaction at the end).
 */
public class OdbWspSrcAnnot extends OdbWspSrcNodeAbstract implements ISrcTask, IActSchedulable, IFieldsAspect, IFieldsUpdaterAspect {

  /**
   * Null until resolved from the scId at the end of the URI; stays null while no matching record
   * is found.
   */
  protected ORID fRid;
  /**
   * Cached task; null until first read and again after removeSrc.
   */
  protected StatelessSrcAnnot fAnnot;
  /** The changes waiting for endUpdateFields (null: none pending). */
  protected List<Consumer<StatelessSrcAnnot>> fPendingUpdates;

  /**
   * With a URI only, the record and the task are resolved on first use.
   */
  public OdbWspSrcAnnot(OdbWspDefinition pWspDef, String pUri) {
    super(pWspDef, pUri);
  }

  public OdbWspSrcAnnot(OdbWspDefinition pWspDef, StatelessSrcAnnot pAnnot) {
    super(pWspDef, "/~annot/" + pAnnot.getPublicScId(false));
    fAnnot = pAnnot;
    fRid = pAnnot.getRidMaster();
  }

  /** The task of record pRid (a task of pWspDef), null if none. */
  public static OdbWspSrcAnnot load(OdbWspDefinition pWspDef, ORID pRid) {
    // Any record that is not a content with a task extension owned by this workspace gives null,
    // so tasks of other workspaces are rejected.
    IValue<?> vValue = pWspDef.loadValue(pRid);
    if (!(vValue instanceof IValueSrcContent)) return null;
    ValueTask vTask = vValue.getExtension(WspOdbTypes.TASK);
    if (vTask == null || vTask.getWspOwner() == null || !pWspDef.getWspRid().equals(vTask.getWspOwner().getLinkedId())) return null;
    return new OdbWspSrcAnnot(pWspDef, new StatelessSrcAnnot((IValueSrcContent<?>) vValue, pWspDef));
  }

  /** The stateless task, read again from the database if pReload. */
  public StatelessSrcAnnot getStatelessAnnot(boolean pReload) {
    // Resolution is retried on every call while the record has not been found.
    if (fRid == null) fRid = findRidByScId();
    if (fAnnot == null || pReload) {
      IValue<?> vValue = fRid != null ? fWspDefinition.loadValue(fRid) : null;
      // Without a record, the task is built over null content rather than left null.
      fAnnot = new StatelessSrcAnnot(vValue instanceof IValueSrcContent ? (IValueSrcContent<?>) vValue : null, fWspDefinition);
    }
    return fAnnot;
  }

  /** The record of the task of scId given by the URI, among the tasks of the workspace (found by the scId index if any). */
  @SuppressWarnings("unchecked")
  protected ORID findRidByScId() {
    // The scId is the text after the last slash: "/~annot/abc" gives "abc".
    String vScId = fUri.substring(fUri.lastIndexOf('/') + 1);
    return fWspDefinition.getWspProvider().callInDb(pDb -> {
      IRecordStruct<?> vWsp = pDb.load(fWspDefinition.getWspRid());
      // Candidates are the records that link to the workspace root as tasks; a root without such
      // links gives null.
      ValueRevLinksAct vRevLinks = vWsp.getRevLinks(WspOdbTypes.REVLINKS_TASK_WSP);
      if (vRevLinks == null) return null;
      IIndexMonoDbMgr<String, ORID> vIndex = (IIndexMonoDbMgr<String, ORID>) pDb.getManager(WspOdbSchema.MGRKEY_SCIDINDEX);
      if (vIndex != null) {
        ORID vRid = vIndex.get(vScId);
        // An index hit counts only if that record is one of this workspace's tasks, so an scId of
        // another workspace's task or of a tree node gives null.
        return vRid != null && vRevLinks.getLinkerIds().contains(vRid) ? vRid : null;
      }
      // Without an index, each task record is loaded and its scId compared, one load per task of
      // the workspace.
      for (ORID vRid : vRevLinks.getLinkerIds()) {
        IValue<?> vValue = pDb.loadValue(vRid);
        ValueScId vId = vValue != null ? vValue.getExtension(WspOdbTypes.SCID) : null;
        if (vId != null && vScId.equals(vId.getScId())) return vRid;
      }
      return null;
    });
  }

  @Override
  public StatelessSrcNode getStatelessNode(boolean pCheckWspOwner) {
    // The owner check flag is not used; the cached task is returned without reload.
    return getStatelessAnnot(false);
  }

  /** Runs pUpdate on the task read again, in a transaction; kept for endUpdateFields while updates are pending. */
  protected void xUpdate(Consumer<StatelessSrcAnnot> pUpdate) {
    if (fPendingUpdates != null) {
      // While updates are pending the change is only queued; nothing is written until
      // endUpdateFields.
      fPendingUpdates.add(pUpdate);
      return;
    }
    IDbDriver vDriver = fWspDefinition.getDbDriver();
    // Records whether this call opens the thread's database, so that only a database opened here
    // is closed.
    boolean vOpened = vDriver.getThreadLocalDatabase() == null;
    IDatabase vDb = vDriver.openThreadLocalDatabase();
    try {
      vDb.begin();
      new OptimisticUpdateAbstract<Void>(vDb) {
        @Override
        protected void execute() throws Exception {
          // The task is read again inside the update, so the change applies to the stored state
          // rather than to the cached copy.
          pUpdate.accept(getStatelessAnnot(true));
        }
      }.run();
      vDb.commit();
    } catch (Throwable e) {
      // Any failure, checked or not, rolls the transaction back and is rethrown wrapped in
      // TunneledException.
      vDb.rollback();
      throw TunneledException.wrap(e);
    } finally {
      if (vOpened) vDriver.closeThreadLocalDatabase();
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    // These five aspects are all served by this object; any other aspect is left to the parent
    // class.
    if (pDefinition == ISrcTask.TYPE || pDefinition == IActSchedulable.TYPE || pDefinition == IRespAspect.TYPE || pDefinition == IFieldsAspect.TYPE || pDefinition == IFieldsUpdaterAspect.TYPE) return (T) this;
    return super.getAspect(pDefinition);
  }

  /** Deletes the record of the task (its links to users, contents and workspace go with it). */
  @Override
  public boolean removeSrc() throws Exception {
    // The task is reloaded before deletion; clearing the cache makes the next read load again from
    // fRid.
    boolean vResult = getStatelessAnnot(true).removeSrc();
    fAnnot = null;
    return vResult;
  }

  /** Fields actTitle, actStage, actDeadline, actCompletedDt, actCompletedBy, actUsers (account: responsibilities). */
  @Override
  public void fillFields(IDatasCollector pFields) throws Exception {
    pFields.startIterate();
    // Only keys the collector has not filled yet are asked for; unknown keys fall to the empty
    // default and stay unfilled.
    for (String vKey = pFields.nextUnfilledDataKey(); vKey != null; vKey = pFields.nextUnfilledDataKey()) {
      switch (vKey) {
        case "actId": pFields.setData(vKey, getActId()); break;
        case "actTitle": pFields.setData(vKey, getActTitle()); break;
        case "actStage": pFields.setData(vKey, getActStage() != null ? getActStage().name() : null); break;
        // A negative deadline means none and is given as null: -1 gives null, 0 gives 0.
        case "actDeadline": pFields.setData(vKey, getDeadline() >= 0 ? Long.valueOf(getDeadline()) : null); break;
        case "actCompletedDt": pFields.setData(vKey, getCompletedDt() >= 0 ? Long.valueOf(getCompletedDt()) : null); break;
        case "actCompletedBy": pFields.setData(vKey, getCompletedBy()); break;
        case "actUsers":
          List<String> vUsers = new ArrayList<>();
          // Each user becomes "account:resp1,resp2", joined with spaces: users a (read, write) and
          // b (none) give "a:read,write b:".
          for (IInvolvedUser vUser : getInvolvedUsers()) vUsers.add(vUser.getInvolvedAccount() + ":" + String.join(",", vUser.getUserResponsibilities()));
          pFields.setData(vKey, String.join(" ", vUsers));
          break;
        default:
      }
    }
  }

  // Field updates

  @Override
  public boolean isUpdatesPending() {
    return fPendingUpdates != null;
  }

  @Override
  public void startUpdateFields() {
    // A second call before endUpdateFields replaces the queue, dropping the changes queued so far.
    fPendingUpdates = new ArrayList<>();
  }

  @Override
  public void endUpdateFields() {
    List<Consumer<StatelessSrcAnnot>> vUpdates = fPendingUpdates;
    // The queue is detached before calling xUpdate; otherwise xUpdate would queue the combined
    // change instead of running it.
    fPendingUpdates = null;
    // All queued changes run in queue order on one reloaded task within a single transaction.
    xUpdate(pAnnot -> vUpdates.forEach(pUpdate -> pUpdate.accept(pAnnot)));
  }

  @Override
  public void cancelUpdateFields() {
    // The queued changes are dropped and nothing is written.
    fPendingUpdates = null;
  }

  /** Fields actTitle, actStage, actDeadline, actCompletedDt (ms, null: none), actCompletedBy; the others may not be updated. */
  @Override
  public void updateField(String pDataKey, Object pValue) {
    switch (pDataKey) {
      case "actTitle": setActTitle((String) pValue); break;
      // The value must be the exact name of a stage constant, which is what fillFields writes, so
      // values read there can be written back.
      case "actStage": setActStage(IAct.ActStage.valueOf((String) pValue)); break;
      // Null becomes -1, the "none" value that fillFields turns back into null.
      case "actDeadline": setDeadline(pValue != null ? ((Number) pValue).longValue() : -1); break;
      case "actCompletedDt": setCompletedDt(pValue != null ? ((Number) pValue).longValue() : -1); break;
      case "actCompletedBy": setCompletedBy((String) pValue); break;
      // actId and actUsers can be read but are rejected here, as is any unknown key.
      default: throw new ScException("The field '" + pDataKey + "' of '" + fUri + "' may not be updated.");
    }
  }

  // Reads

  @Override
  public String getActId() {
    // Reads go to the cached task, which may be older than the record until a change or removeSrc
    // reloads it.
    return getStatelessAnnot(false).getActId();
  }

  @Override
  public String getActTitle() {
    return getStatelessAnnot(false).getActTitle();
  }

  @Override
  public IAct.ActStage getActStage() {
    return getStatelessAnnot(false).getActStage();
  }

  @Override
  public long getActSortingDt() {
    return getStatelessAnnot(false).getActSortingDt();
  }

  @Override
  public long getDeadline() {
    return getStatelessAnnot(false).getDeadline();
  }

  @Override
  public long getCompletedDt() {
    return getStatelessAnnot(false).getCompletedDt();
  }

  @Override
  public String getCompletedBy() {
    return getStatelessAnnot(false).getCompletedBy();
  }

  @Override
  public long getScheduledDt() {
    return getStatelessAnnot(false).getScheduledDt();
  }

  @Override
  public boolean isScheduled() {
    return getStatelessAnnot(false).isScheduled();
  }

  @Override
  public Collection<IInvolvedUser> getInvolvedUsers() {
    List<IInvolvedUser> vResult = new ArrayList<>();
    // Each user is wrapped in a new OdbInvolvedUser bound to this node, in a new list on every
    // call.
    for (IInvolvedUser vUser : getStatelessAnnot(false).getInvolvedUsers()) vResult.add(new OdbInvolvedUser(this, vUser));
    return vResult;
  }

  @Override
  public IInvolvedUser getInvolvedUser(String pAccount) {
    IInvolvedUser vUser = getStatelessAnnot(false).getInvolvedUser(pAccount);
    // Null when the account is not involved in the task.
    return vUser != null ? new OdbInvolvedUser(this, vUser) : null;
  }

  @Override
  public Collection<IActTouchedContent> getActTouchedContents() {
    return getStatelessAnnot(false).getActTouchedContents();
  }

  @Override
  public IActTouchedContent getActTouchedContent(String pSrcId) {
    return getStatelessAnnot(false).getActTouchedContent(pSrcId);
  }

  // Changes

  @Override
  public void setActTitle(String pTitle) {
    // Each setter is one xUpdate: its own transaction, or one queued change while updates are
    // pending.
    xUpdate(pAnnot -> pAnnot.setActTitle(pTitle));
  }

  @Override
  public void setActStage(IAct.ActStage pStage) {
    xUpdate(pAnnot -> pAnnot.setActStage(pStage));
  }

  @Override
  public void setDeadline(long pDt) {
    xUpdate(pAnnot -> pAnnot.setDeadline(pDt));
  }

  @Override
  public void setCompletedDt(long pDt) {
    xUpdate(pAnnot -> pAnnot.setCompletedDt(pDt));
  }

  @Override
  public void setCompletedBy(String pBy) {
    xUpdate(pAnnot -> pAnnot.setCompletedBy(pBy));
  }

  @Override
  public void setScheduled(long pDt, boolean pPutInScheduler) {
    // The scheduler flag is passed through unchanged to the stateless task.
    xUpdate(pAnnot -> pAnnot.setScheduled(pDt, pPutInScheduler));
  }

  @Override
  public void updateInvolvedUser(IUser pUser, String[] pRespToAdd, String[] pRespToRemove) {
    xUpdate(pAnnot -> pAnnot.updateInvolvedUser(pUser, pRespToAdd, pRespToRemove));
  }

  @Override
  public void removeInvolvedUser(String pAccountUser) {
    xUpdate(pAnnot -> pAnnot.removeInvolvedUser(pAccountUser));
  }

  @Override
  public void putActTouchedContent(ISrcContent pContent) {
    // The content is handed to the reloaded task inside the same transaction as any other change.
    xUpdate(pAnnot -> pAnnot.putActTouchedContent(pContent));
  }

  @Override
  public void removeActTouchedContent(String pSrcId) {
    xUpdate(pAnnot -> pAnnot.removeActTouchedContent(pSrcId));
  }
}

/*
 * Exposes an annotation node as a task and a schedulable act, keeping all task data in a TASK
 * extension of the master value. Getters read it through getValueTask and fall back to null, -1 or
 * false when no task exists. Setters go through getOrCreateValueTask and then call save(true) at
 * once. Involved users and touched contents are link lists inside that extension, wrapped in
 * StatelessInvolvedUser and StatelessTouchedContent. Those wrappers are cached on first listing,
 * and later changes keep each cache aligned by index with its list. Moves only log a warning, and
 * removal deletes the record.
 */
package eu.velvevo.wspodb.stateless.act;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.act.IAct;
import com.velvevo.src.act.IActSchedulable;
import com.velvevo.src.act.IActTouchedContent;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.responsibility.IInvolvedUser;
import com.velvevo.src.feature.tasks.ISrcTask;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.recordstruct.lib.base.ValueList;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueArrayString;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueLong;
import eu.velvevo.userodb.IOdbUserAdapter;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeId;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.act.ValueLinkAct;
import eu.velvevo.wspodb.struct.lib.act.ValueTask;
import eu.velvevo.wspodb.struct.lib.resp.ValueResps;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StatelessSrcAnnot extends StatelessSrcNodeId implements ISrcTask, IActSchedulable {
  
 
  /**
   * Null until getInvolvedUsers first runs; mutators touch it only when built, and its order must
   * match the users list because removal works by index.
   */
  protected List<IInvolvedUser> fInvolvedUsers;
  protected List<IActTouchedContent> fTouchedContents;
  
  public StatelessSrcAnnot(IValueSrcContent pValue, OdbWspDefinition pWspDef) {
    super(pValue, pWspDef);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    // The task and schedulable aspects both resolve to this object, compared by definition
    // identity; all other aspects come from the base node.
    if(pDefinition==ISrcTask.TYPE) {
      return (T)this;
    } else if(pDefinition==IActSchedulable.TYPE) {
      return (T)this;
    } else {
      return super.getAspect(pDefinition);
    }
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    return null;
  }

  @Override
  public boolean removeSrc() throws Exception {
    return removeSrcByDelete();
  }
  
  @Override
  public void moveFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    // Moving an annotation isn't supported: the call only logs a warning and changes nothing.
    LogMgr.publishException("Move annot not available : " + this, ILogMsg.LogType.Warning);
  }
  
  @Override
  public StatelessSrcNode moveToAir() {
    LogMgr.publishException("MoveToAir for Annot not available : " + this, ILogMsg.LogType.Warning);
    // Callers get null because move-to-air isn't supported for annotations.
    return null;
  }



  @Override
  public String getActId() {
    // The act id is the string form of the main record's storage identity.
    return getMasterValue().getMainRecord().getIdentity().toString();
  }

  @Override
  public String getActTitle() {
    ValueTask vValueTask = getValueTask();
    return vValueTask != null ? vValueTask.getActTitle() : null;
  }

  @Override
  public IAct.ActStage getActStage() {
    ValueTask vValueTask = getValueTask();
    return vValueTask != null ? vValueTask.getActStage() : null;
  }

  @Override
  public Collection<IInvolvedUser> getInvolvedUsers() {
    if(fInvolvedUsers!=null) {
      // The cache is returned even if the stored list changed by other means after it was built.
      return fInvolvedUsers;
    }
    // Uses getOrCreate, so listing users on an annotation without a task creates an empty TASK
    // extension in memory without saving it.
    List<ValueLinkAct<ValueArrayString, ?>> vLinks = getOrCreateValueTask().getOrCreateUsers();
    fInvolvedUsers = new ArrayList<IInvolvedUser>(vLinks.size());
    for(ValueLinkAct<ValueArrayString, ?> vValueLinkAct:vLinks) {
      fInvolvedUsers.add(new StatelessInvolvedUser(vValueLinkAct));
    }
    return fInvolvedUsers;
  }

  @Override
  public IInvolvedUser getInvolvedUser(String pAccount) {
    // Linear search that returns the first link whose referenced id equals the account, wrapped in
    // a new object each time, so it isn't the instance held in the cache.
    for(ValueLinkAct<ValueArrayString, ?> vValueLinkAct:getOrCreateValueTask().getOrCreateUsers()) {
      if(vValueLinkAct.getLinkedRefId().equals(pAccount)) {
        return new StatelessInvolvedUser(vValueLinkAct);
      }
    }
    return null;
  }

  @Override
  public Collection<IActTouchedContent> getActTouchedContents() {
    if(fTouchedContents!=null) {
      return fTouchedContents;
    }
    List<ValueLinkAct<?, ?>> vLinks = getOrCreateValueTask().getOrCreateContents();
    fTouchedContents = new ArrayList<IActTouchedContent>(vLinks.size());
    for(ValueLinkAct<?, ?> vValueLinkAct:vLinks) {
      fTouchedContents.add(new StatelessTouchedContent(vValueLinkAct));
    }
    return fTouchedContents;
  }

  @Override
  public IActTouchedContent getActTouchedContent(String pSrcId) {
    // Strips the public src id down to its id value before comparing it with the stored referenced
    // ids.
    ValueLinkAct<?, ?> vValue = getValueTouchedContentByScId(SrcFeatureIds.extractIdValueFromSrcId(pSrcId));
    return vValue != null ? new StatelessTouchedContent(vValue) : null;
  }

  protected ValueLinkAct<?, ?> getValueTouchedContentByScId(String pScId) {
    for(ValueLinkAct<?, ?> vValueLinkAct:getOrCreateValueTask().getOrCreateContents()) {
      if(vValueLinkAct.getLinkedRefId().equals(pScId)) {
        return vValueLinkAct;
      }
    }
    return null;
  }

  @Override
  public long getActSortingDt() {
    ValueTask vValueTask = getValueTask();
    // A missing task gives -1, matching the other timestamp getters.
    return vValueTask != null ? vValueTask.getActSortingDt() : -1;
  }

  @Override
  public long getDeadline() {
    ValueTask vValueTask = getValueTask();
    return vValueTask != null ? vValueTask.getDeadline() : -1;
  }

  @Override
  public long getCompletedDt() {
    ValueTask vValueTask = getValueTask();
    return vValueTask != null ? vValueTask.getCompletedDt() : -1;
  }

  @Override
  public String getCompletedBy() {
    ValueTask vValueTask = getValueTask();
    return vValueTask != null ? vValueTask.getCompletedBy() : null;
  }

  @Override
  public long getScheduledDt() {
    ValueTask vValueTask = getValueTask();
    if(vValueTask == null) {
      return -1;
    }    
    ValueLong vDt = vValueTask.getScheduledDt();
    // A task may exist without a scheduled date, which also reports -1.
    return vDt != null ? vDt.getPojo() : -1;
  }

  @Override
  public boolean isScheduled() {
    ValueTask vValueTask = getValueTask();
    if(vValueTask == null) {
      return false;
    }
    return vValueTask.isScheduled();
  }

  @Override
  public void setActStage(IAct.ActStage pStage) {
    getOrCreateValueTask().setActStage(pStage);
    save(true);
  }

  @Override
  public void setActTitle(String pTitle) {
    getOrCreateValueTask().setActTitle(pTitle);
    save(true);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void updateInvolvedUser(IUser pUser, String[] pRespToAdd, String[] pRespToRemove) {
    ValueTask vTask = getOrCreateValueTask();
    ValueList<ValueLinkAct<ValueArrayString, ?>> vList = vTask.getOrCreateUsers();
    ValueLinkAct<ValueArrayString, ?> vNewLink = null;
    // A known user has responsibilities merged into the existing link; an unknown user is added
    // only when there is something to add.
    IInvolvedUser vInvolvedUser = getInvolvedUser(pUser.getAccount());
    if(vInvolvedUser != null) {
      vNewLink = ((StatelessInvolvedUser)vInvolvedUser).fValueLinkAct;
      ValueArrayString vOldResps = vNewLink.getLinkProperties();
      // A link without properties is treated as having an empty list before the additions and
      // removals are applied.
      List<String> vNewResps = ValueResps.updateRespList(vOldResps != null ? vOldResps.getPojo() : new String[0], pRespToAdd, pRespToRemove);
      // When the merge leaves no responsibilities, the user is removed entirely;
      // removeInvolvedUser does its own save.
      if(vNewResps.size()>0) {
        // Fills in the user's record id on links whose linked id isn't valid, taking it from the
        // IOdbUserAdapter of the user.
        if(!vNewLink.getLinkedId().isValid()) {
          vNewLink.setLinkedId(pUser.getAdapted(IOdbUserAdapter.class).getRid());
        }
        vNewLink.setLinkProperties(new ValueArrayString(vNewResps.toArray(new String[vNewResps.size()])));
        save(true);
      } else {
        removeInvolvedUser(pUser.getAccount());
      }
    } else if(pRespToAdd!=null && pRespToAdd.length > 0) {
      // The new link is created with the users list as its parent and appended before its fields
      // are set.
      vNewLink = (ValueLinkAct<ValueArrayString, ?>)WspOdbTypes.LINK_TASK.toValue(null, vList);
      vList.add(vNewLink);
      vNewLink.setLinkedId(pUser.getAdapted(IOdbUserAdapter.class).getRid());
      vNewLink.setLinkedRefId(pUser.getAccount());
      vInvolvedUser = new StatelessInvolvedUser(vNewLink);
      vNewLink.setLinkProperties(new ValueArrayString(pRespToAdd));
      save(true);
      // Appending to the cache only when it exists keeps it in step with the list, because both
      // now end with this user.
      if(fInvolvedUsers != null) {
        fInvolvedUsers.add(vInvolvedUser);
      }
    }
  }

  @Override
  public void removeInvolvedUser(String pAccountUser) {
    ValueTask vTask = getOrCreateValueTask();
    ValueList<ValueLinkAct<ValueArrayString, ?>> vList = vTask.getOrCreateUsers();
    // i lives outside the loop so that i < vSize afterwards means a match at index i; with 3 links
    // and a match at 1, index 1 goes from both list and cache, and with no match i is 3 and
    // nothing is saved.
    int i;
    int vSize = vList.size();
    for(i=0; i<vSize; i++) {
      ValueLinkAct<?, ?> vValueLinkAct = vList.get(i);
      if(vValueLinkAct.getLinkedRefId().equals(pAccountUser)) {
        vList.remove(i);
        break;
      }
    }
    if(i<vSize) {
      if(fInvolvedUsers!=null) {
        // Removal by index relies on the cache being in the same order as vList.
        fInvolvedUsers.remove(i);
      }
      save(true);
    }
  }

  @Override
  public void putActTouchedContent(ISrcContent pContent) {
    try {
      // Goes through the content's stateless aspect to get its writable value, then reads the id
      // from the SCID extension.
      IValueSrcContent<?> vSrcContent = pContent.getAspect(StatelessSrcNode.STATELESSSRCNODE_ASPECT_TYPE).getWritableValue(true);
      String vScId = vSrcContent.getExtension(WspOdbTypes.SCID).getScId();
      ValueTask vTask = getOrCreateValueTask();
      ValueList<ValueLinkAct<?, ?>> vList = vTask.getOrCreateContents();
      ValueLinkAct<?, ?> vNewLink = getValueTouchedContentByScId(vScId);
      // A new content link is added and saved; an existing link is relinked only when its linked
      // id isn't valid, and a valid existing link causes no save.
      if(vNewLink==null) {
        vNewLink = WspOdbTypes.LINK_TASK.toValue(null, vList);
        vList.add(vNewLink);
        vNewLink.setLinked(vSrcContent.getMainRecord());
        vNewLink.setLinkedRefId(vScId);
        save(true);
        StatelessTouchedContent vTouchedContent = new StatelessTouchedContent(vNewLink);
        if(fTouchedContents != null) {
          fTouchedContents.add(vTouchedContent);
        }
      } else if(!vNewLink.getLinkedId().isValid()) {
        vNewLink.setLinked(vSrcContent.getMainRecord());
        save(true);
      }
    } catch (Exception e) {
      // The method declares no checked exceptions, so any failure is rethrown wrapped in a
      // TunneledException.
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void removeActTouchedContent(String pSrcId) {
    // Converts the public src id through the workspace definition before matching referenced ids;
    // the index handling below works as in removeInvolvedUser.
    String vScId = fWspDef.getScIdFromPublicSrcId(pSrcId);
    ValueTask vTask = getOrCreateValueTask();
    ValueList<ValueLinkAct<?, ?>> vList = vTask.getOrCreateContents();
    int i;
    int vSize = vList.size();
    for(i=0; i<vSize; i++) {
      ValueLinkAct<?, ?> vValueLinkAct = vList.get(i);
      if(vValueLinkAct.getLinkedRefId().equals(vScId)) {
        vList.remove(i);
        break;
      }
    }
    if(i<vSize) {
      if(fTouchedContents!=null) {
        fTouchedContents.remove(i);
      }
      save(true);
    }
  }

  @Override
  public void setDeadline(long pDt) {
    getOrCreateValueTask().setDeadline(pDt);
    save(true);
  }

  @Override
  public void setCompletedDt(long pDt) {
    getOrCreateValueTask().setCompletedDt(pDt);
    save(true);
  }

  @Override
  public void setCompletedBy(String pBy) {
    getOrCreateValueTask().setCompletedBy(pBy);
    save(true);
  }

  @Override
  public void setScheduled(long pDt, boolean pPutInScheduler) {
    // The task receives both the date and the scheduler flag before the single save.
    ValueTask vTask = getOrCreateValueTask();
    vTask.setScheduled(pDt, pPutInScheduler);
    save(true);
  }

  public ValueTask getValueTask() {
    // May return null when the annotation has no task; use getOrCreateValueTask before writing.
    return fMasterValue.getExtension(WspOdbTypes.TASK);
  }

  public ValueTask getOrCreateValueTask() {
    return fMasterValue.getOrCreateExtension(WspOdbTypes.TASK);
  }

  @Override
  public StatelessSrcNode getWspRoot() {
    // The root is built once from the task's workspace-owner link and kept as the parent, so this
    // needs a task with that link to be present.
    if(fParent == null) {
      IValueSrcContent<?> vWspValue = (IValueSrcContent)getValueTask().getWspOwner().getLinked().getValue();
      StatelessSrcNodeId vWspRoot = new StatelessSrcNodeId(vWspValue, fWspDef);
      // The root gets a forced URI of "/~annot/" plus this annotation's public id, so paths
      // resolve under the annotation.
      vWspRoot.forceSrcUri("/~annot/"+getPublicScId(false));
      setNodeLnkParent(vWspRoot);
    }
    return (StatelessSrcNode)fParent;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected IValueSrcContent createNullValue() {
    IValueSrcContent vResult = super.createNullValue();
    // Fresh empty values get a TASK extension owned by the workspace's record id, but only when a
    // workspace definition is present.
    if(fWspDef != null) {
      ValueTask vTask = (ValueTask)vResult.getOrCreateExtension(WspOdbTypes.TASK);
      vTask.setWspOwner(fWspDef.getWspRid());
    }
    return vResult;
  }


}

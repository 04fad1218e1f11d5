/*
 * Runs one task action on a workspace per dialog. xExecuteDialog resolves the workspace from the
 * param and takes the tasks aspect of its root content. It then creates, reads, updates or deletes
 * a single task into fTask, or gathers readable tasks into fTasks. Single-task actions check
 * permission through checkPerm, while list actions filter through addReadable, fed by search or by
 * ids. update applies the params shared by AddTask and UpdateTask, and a failure is logged and
 * kept in fError.
 */
package eu.velvevo.wsp.service.wsptask;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.act.IAct;
import com.velvevo.src.feature.search.SrcFeatureSearch;
import com.velvevo.src.feature.tasks.ISrcTask;
import com.velvevo.src.feature.tasks.ITasksAspect;
import com.velvevo.src.search.ISearchResultRow;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.wsp.service.SvcWspBase;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The tasks of a workspace (param: its code). AddTask creates a task (title, stage, deadline, users,
 * touching the item refUri); GetTask, UpdateTask (same parameters), DeleteTask act on the task
 * taskId; GetTasks gives the tasks taskIds (all the tasks of the workspace without taskIds);
 * FindTasks the tasks found by the search request (e.g. &lt;request&gt;&lt;tasksByUsers
 * users="jdoe"/&gt;&lt;/request&gt;). The tasks the user may not read are left out of the lists.
 */
public class SvcWspTaskDialog extends SvcDialogBase {

  /**
   * Filled directly by SvcWspTaskReader. A null field means the param was not sent, and taskIds
   * and users arrive already split on tabs.
   */
  protected String fParamTaskId;
  protected String[] fParamTaskIds;
  protected String fParamRefUri;
  protected String fParamTitle;
  protected String fParamStage;
  protected String fParamDeadline;
  protected String[] fParamUsers;
  protected String fParamRequest;

  protected IHWorkspace.IWorkspaceInternal fWorkspace;
  protected ISrcTask fTask;
  protected List<ISrcTask> fTasks;
  protected ILogMsg fError;

  public SvcWspTaskDialog(IService pService) {
    super(pService);
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    try {
      fWorkspace = (IHWorkspace.IWorkspaceInternal) ((SvcWspBase) fService).getRepository(this).getWsp(getParam(), true);
      if (fWorkspace == null) throw new ScException("Workspace '" + getParam() + "' not found.");
      // Tasks hang off the root content of the workspace definition, not off a node found by uri.
      ISrcNode vRoot = fWorkspace.getWspDefinition().getSrcRootContent();
      ITasksAspect vTasks = vRoot.getAspect(ITasksAspect.TYPE);
      if (vTasks == null) throw new ScException("Workspace '" + getParam() + "' keeps no task.");
      switch (getCdAction()) {
        case "AddTask":
          // Without refUri the task is checked against the root and touches no item.
          ISrcNode vItem = fParamRefUri != null ? vRoot.findNodeByUri(fParamRefUri) : vRoot;
          // A node with a negative content status found by uri counts as not found.
          if (vItem.getContentStatus() < 0) throw new ScException("Item '" + fParamRefUri + "' not found.");
          checkPerm(SvcWspTask_Perms.AddTask, vItem);
          fTask = vTasks.createTask();
          // If touching the item or applying the params fails (for example, an unknown stage), the
          // new task is removed and fTask cleared before the error goes on.
          try {
            if (fParamRefUri != null) fTask.putActTouchedContent(vItem);
            update(fTask);
          } catch (Exception e) {
            fTask.removeSrc();
            fTask = null;
            throw e;
          }
          break;
        case "GetTask":
          // loadTask throws when the task is missing, so checkPerm always receives a task.
          fTask = checkPerm(SvcWspTask_Perms.GetTask, loadTask(vTasks, fParamTaskId));
          break;
        case "UpdateTask":
          fTask = checkPerm(SvcWspTask_Perms.UpdateTask, loadTask(vTasks, fParamTaskId));
          update(fTask);
          break;
        case "DeleteTask":
          // Nothing is answered for a delete, and fTask stays null.
          checkPerm(SvcWspTask_Perms.DeleteTask, loadTask(vTasks, fParamTaskId)).removeSrc();
          break;
        case "GetTasks":
          fTasks = new ArrayList<>();
          if (fParamTaskIds != null) {
            // Ids are loaded one by one. Missing tasks and unreadable ones are dropped without
            // error, so the list can be shorter than taskIds.
            for (String vId : fParamTaskIds) addReadable(vTasks.loadTask(vId));
          } else {
            // Without taskIds, the tasksAll request lists every task, filtered the same way.
            search(vRoot, "<request><tasksAll/></request>");
          }
          break;
        case "FindTasks":
          fTasks = new ArrayList<>();
          search(vRoot, fParamRequest);
          break;
        default:
          return super.xExecuteDialog();
      }
    } catch (Exception e) {
      // The context is added to the exception before fError is built from it, so the message names
      // the action and the workspace.
      LogMgr.addMessage(e, "Task action %s failed on workspace '%s'.", getCdAction(), getParam());
      fError = LogMgr.getMessage(e);
    }
    return this;
  }

  protected ISrcTask loadTask(ITasksAspect pTasks, String pTaskId) throws Exception {
    // A null id is reported as not found, with "null" in the message.
    ISrcTask vTask = pTaskId != null ? pTasks.loadTask(pTaskId) : null;
    if (vTask == null) throw new ScException("Task '" + pTaskId + "' not found.");
    return vTask;
  }

  /**
   * Returns the node it checked, with its own type, so a load and its check fit in one expression.
   */
  protected <N extends ISrcNode> N checkPerm(IPermission pPerm, N pNode) {
    fWorkspace.checkPermission(pPerm, pNode);
    return pNode;
  }

  protected void addReadable(ISrcTask pTask) {
    // Null tasks are skipped, so load results can be passed straight in.
    if (pTask != null && fWorkspace.hasPermission(SvcWspTask_Perms.GetTask, pTask)) fTasks.add(pTask);
  }

  protected void search(ISrcNode pRoot, String pRequest) throws Exception {
    if (pRequest == null) throw new ScException("Parameter 'request' expected.");
    // The request is parsed as XML and run from the root; rows whose act is not a task are
    // ignored.
    Iterator<ISearchResultRow> vIt = SrcFeatureSearch.executeSearch(SrcFeatureSearch.parseXmlRequest(new StringReader(pRequest)), pRoot);
    while (vIt.hasNext()) {
      ISearchResultRow vRow = vIt.next();
      if (vRow.getAct() instanceof ISrcTask) addReadable((ISrcTask) vRow.getAct());
    }
  }

  /** Sets the title, stage, deadline and users given. */
  protected void update(ISrcTask pTask) throws Exception {
    // Each param is applied only if it was sent; an absent one leaves the task unchanged.
    if (fParamTitle != null) pTask.setActTitle(fParamTitle);
    if (fParamStage != null) {
      // valueOf needs the exact enum name and throws IllegalArgumentException for any other value.
      IAct.ActStage vStage = IAct.ActStage.valueOf(fParamStage);
      pTask.setActStage(vStage);
      // The completion date and user are set only while no date is stored (a negative value).
      // Completing the task again keeps the first ones.
      if (vStage == IAct.ActStage.completed && pTask.getCompletedDt() < 0) {
        pTask.setCompletedDt(System.currentTimeMillis());
        IUser vUser = getContextUser();
        if (vUser != null) pTask.setCompletedBy(vUser.getAccount());
      }
    }
    // An empty deadline is stored as -1; any other value must parse as a long.
    if (fParamDeadline != null) pTask.setDeadline(fParamDeadline.isEmpty() ? -1 : Long.parseLong(fParamDeadline));
    if (fParamUsers != null) {
      for (String vUserResps : fParamUsers) {
        int vSep = vUserResps.indexOf(':');
        String vAccount = vSep >= 0 ? vUserResps.substring(0, vSep) : vUserResps;
        // "jdoe:owner,reviewer" gives account jdoe with two responsibilities. "jdoe" or "jdoe:"
        // gives none, which removes the user from the task.
        String[] vResps = vSep >= 0 && vSep < vUserResps.length() - 1 ? vUserResps.substring(vSep + 1).split(",") : new String[0];
        if (vResps.length == 0) {
          pTask.removeInvolvedUser(vAccount);
        } else {
          IUser vUser = getUniverse().getUserMgr().getUser(vAccount);
          // Granting responsibilities needs a user known to the universe.
          if (vUser == null) throw new ScException("Unknown user '" + vAccount + "'.");
          List<String> vOld = new ArrayList<>();
          if (pTask.getInvolvedUser(vAccount) != null) vOld.addAll(Arrays.asList(pTask.getInvolvedUser(vAccount).getUserResponsibilities()));
          // Old responsibilities missing from the new list are passed as those to remove: old
          // [owner, reader] and new [owner] remove [reader].
          vOld.removeAll(Arrays.asList(vResps));
          pTask.updateInvolvedUser(vUser, vResps, vOld.toArray(new String[vOld.size()]));
        }
      }
    }
  }

  @Override
  protected String getDefaultCdAction() {
    // Without an action, the dialog lists all readable tasks.
    return "GetTasks";
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A reader declared in the exec frame wins over the task reader singleton, and the same
    // applies to the sender below.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcWspTaskReader.SINGLETON;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcWspTaskSender.SINGLETON;
  }

  public ISrcTask getTask() {
    return fTask;
  }

  public List<ISrcTask> getTasks() {
    return fTasks;
  }

  public ILogMsg getError() {
    return fError;
  }
}

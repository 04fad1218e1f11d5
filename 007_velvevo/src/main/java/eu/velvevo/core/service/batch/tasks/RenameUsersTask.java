/*
 * Renames user accounts in one batch step. Each rename child element adds an old-to-new account
 * pair to a map-backed plan while parsing. run passes the whole plan in a single call to the user
 * manager's IUsersRenamable adapter, and any exception marks the task Failed.
 */
package eu.velvevo.core.service.batch.tasks;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUsersRenamable;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class RenameUsersTask extends TaskBase {
  public final static String TAG_RENAMEUSERS = "renameUsers";
  public final static String TAG_RENAME     = "rename";
  public final static String ATT_OLDACCOUNT = "oldAccount";
  public final static String ATT_NEWACCOUNT = "newAccount";

  /**
   * A HashMap used as the renaming plan. getNewAccount returns the mapped new account, or null for
   * an account that is not in the plan.
   */
  public static class RenamingPlan extends HashMap<String, String> implements IUsersRenamable.IUsersRenamingPlan {
    @Override
    public String getNewAccount(String pOldAccount) {
      return get(pOldAccount);
    }
  }

  protected RenamingPlan fRenamingPlan = new RenamingPlan();

  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog;
    return this;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (pLocalName == TAG_RENAME) {
      // A repeated oldAccount replaces the earlier pair, so the last one wins. A missing attribute
      // stores a null key or value.
      fRenamingPlan.put(pAttributes.getValue(ATT_OLDACCOUNT), pAttributes.getValue(ATT_NEWACCOUNT));
    } else
      return false;
    return true;
  }

  @Override
  public void run() {
    xSetStatus(IBatchTask.StatusTask.Pending);
    IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;
    try {
      checkRestrictions();
      IUserMgr vUserMgr = fBatchContext.getService().getUniverse().getUserMgr();
      IUsersRenamable vUsersRenamable = vUserMgr.getAdapted(IUsersRenamable.class);
      // The plan is passed as is, even when empty. Renaming is left entirely to the adapter.
      vUsersRenamable.renameUsers(fRenamingPlan);
    } catch (Exception e) {
      vEndStatus = IBatchTask.StatusTask.Failed;
      fErrorMsg = LogMgr.getMessage(e);
      if (sTraceBatchErrors.isEnabled())
        LogMgr.publishMessage(fErrorMsg);
    } finally {
      xSetStatus(vEndStatus);
    }
  }

  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.writeStartTag(fTaskDef.getLocalName());
    pXmlWriter.writeAttribute("taskId", fId);
    pXmlWriter.writeAttribute("status", this.getStatus().name()); //$NON-NLS-1$
    // Only a failed task writes a full element with its error. Otherwise the element is written
    // empty.
    if (fStatus == IBatchTask.StatusTask.Failed) {
      pXmlWriter.writeEndOpenTag();
      xWriteError(pXmlWriter);
      pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
    } else {
      pXmlWriter.writeEndEmptyTag();
    }
  }
}

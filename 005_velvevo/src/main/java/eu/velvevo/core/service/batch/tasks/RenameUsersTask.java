/*
 * Collects old-to-new account pairs from rename child elements while parsing and, when run, hands
 * the whole set to the user manager's IUsersRenamable adapter in one call. The manager comes from
 * the service named by the userMgrSvcCd static property, or from the universe by default. run()
 * records Finished or Failed, and buildRichStatus reports it with any error.
 */
package eu.velvevo.core.service.batch.tasks;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserMgrHandler;
import eu.velvevo.commons.user.IUsersRenamable;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;

import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * Changement de compte de l'uttilisateur.
 */
public class RenameUsersTask extends TaskBase {
  public static final String CONFIG_USERMGR_SVCCD = "userMgrSvcCd"; //$NON-NLS-1$

  public static final String TAG_RENAMEUSERS = "renameUsers"; //$NON-NLS-1$
  public static final String TAG_RENAME = "rename"; //$NON-NLS-1$
  public static final String ATT_OLDACCOUNT = "oldAccount"; //$NON-NLS-1$
  public static final String ATT_NEWACCOUNT = "newAccount"; //$NON-NLS-1$

  /**
   * Maps each old account to its new one; getNewAccount returns null for an account that is not in
   * the plan.
   */
  public static class RenamingPlan extends HashMap<String, String> implements IUsersRenamable.IUsersRenamingPlan {
    @Override
    public String getNewAccount(String pOldAccount) {
      return get(pOldAccount);
    }
  }

  /**
   * Filled once per task instance during parsing and read in run().
   */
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
      // A repeated oldAccount keeps only the last newAccount; a missing attribute is stored as a
      // null key or value.
      fRenamingPlan.put(pAttributes.getValue(ATT_OLDACCOUNT), pAttributes.getValue(ATT_NEWACCOUNT));
      return true;
    } else
      return false;
  }

  @Override
  public void run() {
    xSetStatus(StatusTask.Pending);
    StatusTask vEndStatus = StatusTask.Finished;
    try {
      // Restrictions of the task definition are checked against the dialog that created the task
      // before any user manager is looked up.
      checkRestrictions();
      String vUserMgrSvcCd = fTaskDef.getStaticProps(CONFIG_USERMGR_SVCCD);
      IUserMgr vUserMgr;
      if (vUserMgrSvcCd != null) {
        IUserMgrHandler vUserMgrHandlerSvc = (IUserMgrHandler) fBatchContext.getService().getUniverse().getService(vUserMgrSvcCd);
        vUserMgr = vUserMgrHandlerSvc.getUserMgr();
      } else {
        vUserMgr = fBatchContext.getService().getUniverse().getUserMgr();
      }

      IUsersRenamable vUsersRenamable = vUserMgr.getAdapted(IUsersRenamable.class);
      // Any exception from lookup or renaming is caught below and marks the task Failed with its
      // message.
      vUsersRenamable.renameUsers(fRenamingPlan);
    } catch (Exception e) {
      vEndStatus = StatusTask.Failed;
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
    pXmlWriter.writeAttribute("taskId", fId); //$NON-NLS-1$
    pXmlWriter.writeAttribute("status", getStatus().name()); //$NON-NLS-1$
    if (fStatus == StatusTask.Failed) {
      pXmlWriter.writeEndOpenTag();
      xWriteError(pXmlWriter);
      pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
    } else {
      pXmlWriter.writeEndEmptyTag();
    }
  }
}

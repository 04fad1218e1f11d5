/*
 * Reads an XML task fragment that lists users to create or update, accounts to delete and a user
 * type to disable, then applies them through a user manager when run. Parsing fills the fields.
 * The createOrUpdate body goes to a XON sub-handler that yields a list of property maps, the
 * delete body text is collected through characters(), and disableAll keeps its type attribute.
 * run() applies the three steps in that order, each only if its element was present, and records
 * the end status for buildRichStatus.
 */
package eu.velvevo.core.service.batch.tasks;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.syntax.xon.XonParser;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserMgrHandler;
import eu.velvevo.commons.user.IUsersBrowser;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Tâche de traitement par lot pour la création, la mise à jour, la suppression ou la désactivation d'utilisateurs.
 */
public class ImportUsersTask extends TaskBase {
  /**
   * Static property of the task definition naming a service that is cast to IUserMgrHandler; when
   * absent, run() uses the universe's default user manager.
   */
  public static final String CONFIG_USERMGR_SVCCD = "userMgrSvcCd"; //$NON-NLS-1$

  public static final String TAG_IMPORTUSERS = "importUsers"; //$NON-NLS-1$
  public static final String TAG_DISABLE_ALL = "disableAll"; //$NON-NLS-1$

  public static final String TAG_DELETE = "delete"; //$NON-NLS-1$
  public static final String TAG_CREATE_OR_UPDATE = "createOrUpdate"; //$NON-NLS-1$

  /**
   * Parses the children of createOrUpdate; its result is read back in xEndElement.
   */
  protected XonParser.XonSaxHandler fSubHandler = new XonParser.XonSaxHandler();
  protected List<Object> fCreateOrUpdates;
  protected String fDeletes;
  protected String fDisableAll;
  /**
   * Non-null only between the start and end of a delete element, so characters() collects just
   * that text.
   */
  protected StringBuilder fSb;

  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog;
    return this;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Returns true for the three handled elements and false for any other.
    if (pLocalName == TAG_CREATE_OR_UPDATE) {
      fSubHandler.initSaxHandlerForChildren(getXMLReader());
    } else if (pLocalName == TAG_DELETE) {
      fSb = new StringBuilder();
    } else if (pLocalName == TAG_DISABLE_ALL) {
      fDisableAll = pAttributes.getValue(IUser.PROP_userType);
    } else
      return false;
    return true;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if (pLocalName == TAG_CREATE_OR_UPDATE) {
      // A repeated element overwrites the earlier value, so only the last createOrUpdate or delete
      // is kept.
      fCreateOrUpdates = (List<Object>) fSubHandler.getLoadedObject();
    } else if (pLocalName == TAG_DELETE) {
      fDeletes = fSb.toString();
      fSb = null;
    }
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    if (fSb != null)
      fSb.append(pCh, pStart, pLength);
  }

  @Override
  public void run() {
    xSetStatus(StatusTask.Pending);
    StatusTask vEndStatus = StatusTask.Finished;
    try {
      checkRestrictions();
      String vUserMgrSvcCd = fTaskDef.getStaticProps(CONFIG_USERMGR_SVCCD);
      IUserMgr vUserMgr;
      if (vUserMgrSvcCd != null) {
        IUserMgrHandler vUserMgrHandlerSvc = (IUserMgrHandler) fBatchContext.getService().getUniverse().getService(vUserMgrSvcCd);
        vUserMgr = vUserMgrHandlerSvc.getUserMgr();
      } else {
        vUserMgr = fBatchContext.getService().getUniverse().getUserMgr();
      }
      IUsersUpdater vUserUpdater = vUserMgr.getAdapted(IUsersUpdater.class);
      if (fCreateOrUpdates != null) {
        // Variables are substituted in keys and values before use; each resulting map is then sent
        // whole to updateUser under its account property.
        List<Map<String, Object>> vUsers = (List<Map<String, Object>>) deepReplaceVarsInJson(fCreateOrUpdates, fBatchContext);
        for (Map<String, Object> vProps : vUsers) {
          vUserUpdater.updateUser((String) vProps.get(IUser.PROP_account), vProps);
        }
      }
      if (fDeletes != null) {
        String vDeletes = replaceVars(fDeletes, fBatchContext);
        // Accounts are separated by whitespace after substitution, e.g. "${a} bob" with a=alice
        // deletes alice then bob; empty text deletes nothing.
        StringTokenizer vTok = new StringTokenizer(vDeletes);
        while (vTok.hasMoreElements()) {
          vUserUpdater.deleteUser(vTok.nextToken());
        }
      }
      if (fDisableAll != null) {
        IUsersBrowser vUserBrowser = vUserMgr.getAdapted(IUsersBrowser.class);
        // "all" disables every user type; any other value must name an EUserType constant,
        // otherwise valueOf throws and the task ends Failed.
        IUser.EUserType vFilterType = fDisableAll.equals("all") ? null : IUser.EUserType.valueOf(fDisableAll); //$NON-NLS-1$
        Map<String, Object> vProps = new HashMap<>();
        vProps.put(IUser.PROP_isDisabled, "true"); //$NON-NLS-1$
        Iterator<IUser> vIt = vUserBrowser.listUsers(vFilterType, null, false);
        while (vIt.hasNext()) {
          IUser vUser = vIt.next();
          // Super admins are skipped, so they stay enabled.
          if (!vUser.isSuperAdmin()) {
            vUserUpdater.updateUser(vUser.getAccount(), vProps);
          }
        }
      }
    } catch (Exception e) {
      // Any exception stops the remaining steps; changes already sent to the updater are not
      // reverted by this method.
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
    // A failed task gets an open element with the error inside; otherwise the element is empty.
    if (fStatus == StatusTask.Failed) {
      pXmlWriter.writeEndOpenTag();
      xWriteError(pXmlWriter);
      pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
    } else {
      pXmlWriter.writeEndEmptyTag();
    }
  }
}

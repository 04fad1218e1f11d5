/*
 * Applies user account changes described by the child elements of the task element. While parsing,
 * createOrUpdate content is handed to a XON handler and kept as a list, delete text is buffered
 * into a single string, and the disableAll attribute records which user type to disable. run then
 * works through the user manager's updater: creates or updates, then deletes, then disables. Each
 * step happens only if its element was given. An exception stops the remaining steps and marks the
 * task Failed.
 */
package eu.velvevo.core.service.batch.tasks;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.syntax.xon.XonParser;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUsersBrowser;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ImportUsersTask extends TaskBase {
  public final static String TAG_IMPORTUSERS = "importUsers";
  public final static String TAG_DISABLE_ALL = "disableAll";
  public final static String TAG_DELETE = "delete";
  public final static String TAG_CREATE_OR_UPDATE = "createOrUpdate";

  /**
   * Parses the children of createOrUpdate. Its loaded object is read back when that element ends.
   */
  protected XonParser.XonSaxHandler fSubHandler = new XonParser.XonSaxHandler();

  protected List<Object> fCreateOrUpdates;
  protected String fDeletes;
  protected String fDisableAll;
  protected StringBuilder fSb;

  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog;
    return this;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (pLocalName == TAG_CREATE_OR_UPDATE) {
      // Passes the XML reader to the XON handler, which then receives the children of
      // createOrUpdate instead of this task.
      fSubHandler.initSaxHandlerForChildren(getXMLReader());
    } else if (pLocalName == TAG_DELETE) {
      // A fresh buffer switches on text capture in characters until the matching end tag.
      fSb = new StringBuilder();
    } else if (pLocalName == TAG_DISABLE_ALL)
      fDisableAll = pAttributes.getValue(IUser.PROP_userType);
    else
      return false;
    return true;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if (pLocalName == TAG_CREATE_OR_UPDATE)
      fCreateOrUpdates =  (List<Object>) fSubHandler.getLoadedObject();
    else if (pLocalName == TAG_DELETE) {
      fDeletes = fSb.toString();
      // Clearing the buffer stops capture, so text outside delete is not collected.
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
    xSetStatus(IBatchTask.StatusTask.Pending);
    IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;
    try {
      checkRestrictions();
      IUserMgr vUserMgr = fBatchContext.getService().getUniverse().getUserMgr();
      IUsersUpdater vUserUpdater = vUserMgr.getAdapted(IUsersUpdater.class);
      if (fCreateOrUpdates != null) {
        // Each map, after deepReplaceVarsInJson with the batch context, goes whole to updateUser,
        // keyed by the value stored under IUser.PROP_account.
        List<Map<String, Object>> vUsers = (List<Map<String, Object>>) deepReplaceVarsInJson(fCreateOrUpdates, fBatchContext);
        for (Map<String, Object> vProps : vUsers)
          vUserUpdater.updateUser((String) vProps.get(IUser.PROP_account), vProps);
      }
      if (fDeletes != null) {
        String vDeletes = replaceVars(fDeletes, fBatchContext);
        // Default tokenizer delimiters are space, tab, newline, carriage return and form feed. The
        // text "u1  u2\n u3" deletes three accounts.
        StringTokenizer vTok = new StringTokenizer(vDeletes);
        while (vTok.hasMoreElements()) {
          vUserUpdater.deleteUser(vTok.nextToken());
        }
      }
      if (fDisableAll != null) {
        IUsersBrowser vUserBrowser = vUserMgr.getAdapted(IUsersBrowser.class);
        // "all" means no type filter. Any other value must exactly match an EUserType constant
        // name, or valueOf throws and the task fails.
        IUser.EUserType vFilterType = fDisableAll.equals("all") ? null : IUser.EUserType.valueOf(fDisableAll);
        Map<String, Object> vProps = new HashMap<String, Object>();
        // One shared map is used for every user. It sets only the disabled flag.
        vProps.put(IUser.PROP_isDisabled, "true");
        Iterator<IUser> vIt = vUserBrowser.listUsers(vFilterType, null, false);
        while (vIt.hasNext()) {
          IUser vUser = vIt.next();
          // Super admins are never disabled.
          if(!vUser.isSuperAdmin())
            vUserUpdater.updateUser(vUser.getAccount(), vProps);
        }
      }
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
    // A task that did not fail is written as an empty element with no error content.
    if (fStatus == IBatchTask.StatusTask.Failed) {
      pXmlWriter.writeEndOpenTag();
      xWriteError(pXmlWriter);
      pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
    } else {
      pXmlWriter.writeEndEmptyTag();
    }
  }
}

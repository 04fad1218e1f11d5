/*
 * Runs another service's dialog as a batch task. initTask takes the target service code from the
 * task element, and each nested param element collected during parsing becomes a key/value pair.
 * run opens a new dialog of that service from the batch's initial dialog, passes the pairs to it
 * as a query string and executes it. It takes its status from the dialog's result when that result
 * is an IBatchStatus, and buildRichStatus then nests that result's status inside its own.
 */
package eu.velvevo.core.service.batch.tasks;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.batch.IBatchStatus;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CallDialogTask extends TaskBase {
  
  public static final String ATT_SVC_CODE = "svcCode";

  public static final String TAG_PARAM = "param";
  
  protected String fSvcCode;
  /**
   * Parameter pairs by key. A repeated key keeps the last value, and HashMap order, not document
   * order, decides their order in the query string.
   */
  protected Map<String,String> fParamMap;
  protected String fCurrentParamKey;
  protected StringBuilder fCurrentValueSB;
  
  protected IBatchStatus fDialogBatchResult;

  public CallDialogTask() {
  }
  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog;
    fSvcCode = pAtts.getValue(ATT_SVC_CODE);
    fParamMap = new HashMap<>();
    return this;    
  }
  
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (pLocalName == TAG_PARAM) {
      fCurrentParamKey = pAttributes.getValue("key");
      String vValue = pAttributes.getValue("value");
      // The value is the attribute followed by any text content: a value attribute of x plus body
      // text y yields xy.
      fCurrentValueSB = PoolBuffers.popStringBuilder();
      if (vValue != null) {
        fCurrentValueSB.append(pAttributes.getValue("value"));
      }
      return true;
    }
    return false;
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    if (fCurrentValueSB != null) fCurrentValueSB.append(pCh, pStart, pLength);    
  }
  
  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if (pLocalName == TAG_PARAM) {
      fParamMap.put(fCurrentParamKey, PoolBuffers.getStringAndFreeStringBuilder(fCurrentValueSB));
    }
    // Cleared after every end tag, so characters outside a param are ignored.
    fCurrentValueSB = null;
  }

  
  @Override
  public void run() {
    xSetStatus(IBatchTask.StatusTask.Pending);
    IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;
    try {
      // An unknown svcCode or a failing newDialog ends the task as Failed.
      IService vSvc = fInitDialog.getUniverse().getService(fSvcCode);
      IDialog vDialog = vSvc.newDialog();
      ((IDialog)vDialog).initFromPreviousDialog(fInitDialog);
      // init des params
      
      StringBuilder vQs = PoolBuffers.popStringBuilder();
      for (String vRawKey:fParamMap.keySet()) {
        // Each pair is prefixed with an ampersand, so keys a=1 and b=2 give &a=1&b=2 in map order.
        // When a context is set, key and value first get batch variable substitution, then UTF-8
        // URL encoding.
        vQs.append("&");
        String vKey = fBatchContext != null ? replaceVars(vRawKey, fBatchContext) : vRawKey;
        vQs.append(URLEncoder.encode(vKey, "UTF-8"));
        vQs.append("=");
        String vValue = fBatchContext != null ? replaceVars(fParamMap.get(vRawKey), fBatchContext) : fParamMap.get(vRawKey);
        vQs.append(URLEncoder.encode(vValue, "UTF-8"));
      }
      vDialog.initFromQueryString(PoolBuffers.getStringAndFreeStringBuilder(vQs));
      // exécution du dialog
      vDialog.executeDialog();
      // Récupération du résultat du dialog et si possible, utilisation du statut interne
      Object vDialogResult = vDialog.getDialogResult(null, null);
      if (vDialogResult instanceof IBatchStatus) {
        fDialogBatchResult = (IBatchStatus)vDialogResult; 
      }
    } catch (Throwable e) {
      // Catches any Throwable, so a param without a key, whose null key cannot be URL-encoded,
      // also ends the task as Failed.
      vEndStatus = IBatchTask.StatusTask.Failed;
      fErrorMsg = LogMgr.getMessage(e);
      if (sTraceBatchErrors.isEnabled()) LogMgr.publishMessage(fErrorMsg);
    } finally {
      // A status returned by the dialog overrides this task's own outcome.
      xSetStatus(fDialogBatchResult != null ? fDialogBatchResult.getStatus() : vEndStatus);
    }
  }

  
  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    // Unlike the base version, always writes an open tag holding the error, if any, and the
    // dialog's own rich status.
    pXmlWriter.writeStartTag(fTaskDef.getLocalName());
    pXmlWriter.writeAttribute("taskId", fId);
    pXmlWriter.writeAttribute("status", getStatus().name());
    pXmlWriter.writeEndOpenTag();
    xWriteError(pXmlWriter);
    if (fDialogBatchResult != null)
      fDialogBatchResult.buildRichStatus(pXmlWriter);
    pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
  }

  
}

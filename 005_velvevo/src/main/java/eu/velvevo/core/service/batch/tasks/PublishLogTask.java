/*
 * Writes one configured message to the trace log at a configured level when run. initTask reads
 * both from the element's attributes, run() substitutes batch variables into the message and
 * publishes it, and buildRichStatus reports the outcome.
 */
package eu.velvevo.core.service.batch.tasks;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;

import org.xml.sax.Attributes;

/**
 * Tâche de traitement par lot pour le publication d'un message dans les traces
 */
public class PublishLogTask extends TaskBase {
  public static final String ATT_LEVEL = "level"; //$NON-NLS-1$
  public static final String ATT_MSG = "msg"; //$NON-NLS-1$

  /**
   * Used when the level attribute is absent; a present value must name a LogType constant or
   * valueOf throws during initTask.
   */
  protected ILogMsg.LogType fLogLevel = ILogMsg.LogType.Warning;
  protected String fMsg = null;

  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog;
    if (pAtts.getValue(ATT_LEVEL) != null)
      fLogLevel = ILogMsg.LogType.valueOf(pAtts.getValue(ATT_LEVEL));
    fMsg = pAtts.getValue(ATT_MSG);
    return this;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // The task takes no child elements.
    return false;
  }

  @Override
  public void run() {
    xSetStatus(StatusTask.Pending);
    StatusTask vEndStatus = StatusTask.Finished;
    try {
      if (fMsg != null) {
        // Without a batch context the message is published as written; with no msg attribute
        // nothing is logged and the task still ends Finished.
        String vMsg = fBatchContext != null ? replaceVars(fMsg, fBatchContext) : fMsg;
        if (vMsg != null)
          LogMgr.publishTrace(vMsg, fLogLevel);
      }
    } catch (Exception e) {
      vEndStatus = StatusTask.Failed;
      fErrorMsg = LogMgr.getMessage(e);
      if (sTraceBatchErrors.isEnabled())
        LogMgr.publishMessage(fErrorMsg);
      // The finally block still runs after this return, so the Failed status is recorded.
      return;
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

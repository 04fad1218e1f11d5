/*
 * Runs child batch tasks one after another in document order. Each child element is handed to
 * SvcBatch.startTask, which builds the child task, and the non-null results are kept in order. run
 * gives each child this task's batch context, calls a hook that subclasses can override, and runs
 * the child on the same thread. A failed child marks the whole sequence Failed and, unless
 * haltOnError is off, stops the remaining children.
 */
package eu.velvevo.core.service.batch.tasks;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class SequenceTask extends TaskBase {
  public final static String TAG_SEQUENCE = "sequence";
  public final static String ATT_HALT_ON_ERROR = "haltOnError";

  /**
   * Defaults to true. initTask sets it from the haltOnError attribute.
   */
  protected boolean fHaltOnError = true;
  protected List<IBatchTask> fSubTasks = new ArrayList<IBatchTask>();

  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog;
    String vStop = pAtts.getValue(ATT_HALT_ON_ERROR);
    // Only the exact value "false" turns halting off. A missing value, or one such as "no", keeps
    // it on.
    fHaltOnError = vStop == null || !vStop.equals("false");
    return this;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    IBatchTask vTask = ((SvcBatch) fInitDialog.getService()).startTask(this, fInitDialog, pUri, pLocalName, pQName, pAttributes);
    if (vTask != null)
      fSubTasks.add(vTask);
    // When startTask builds no task, the element is left unclaimed.
    return vTask != null;
  }

  @Override
  public boolean isSynchRequired() {
    for (int i = 0; i < fSubTasks.size(); i++)
      if (fSubTasks.get(i).isSynchRequired())
        return true;
    return false;
  }

  @Override
  public void run() {
    xSetStatus(IBatchTask.StatusTask.Pending);
    IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;
    try {
      vEndStatus = runSequence(vEndStatus);
    } finally {
      xSetStatus(vEndStatus);
    }
  }

  protected IBatchTask.StatusTask runSequence(IBatchTask.StatusTask pEndStatus) {
    try {
      for (int i = 0; i < fSubTasks.size(); i++) {
        IBatchTask vSubTask = fSubTasks.get(i);
        // Each child gets the context just before it runs, so it shares this sequence's batch
        // context.
        vSubTask.setContext(fBatchContext);
        // Hook called before each child; it does nothing here.
        initBeforeSubTaskCall();
        vSubTask.run();
        // With halting off, later children still run, but a single failure keeps the final status
        // Failed. For example, children that end Finished, Failed and Finished leave the sequence
        // Failed.
        if (vSubTask.getStatus() == IBatchTask.StatusTask.Failed) {
          pEndStatus = IBatchTask.StatusTask.Failed;
          if (fHaltOnError)
            break;
        }
      }
    } catch (Exception e) {
      pEndStatus = IBatchTask.StatusTask.Failed;
      // An unexpected exception ends the sequence as failed, its message kept as this task's error.
      fErrorMsg = LogMgr.getMessage(e);
      if (sTraceBatchErrors.isEnabled())
        LogMgr.publishMessage(fErrorMsg);
    }
    // Returns the incoming status unchanged when every child finished.
    return pEndStatus;
  }

  protected void initBeforeSubTaskCall() {
  }

  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.writeStartTag(fTaskDef.getLocalName());
    pXmlWriter.writeAttribute("taskId", fId);
    pXmlWriter.writeAttribute("status", this.getStatus().name()); //$NON-NLS-1$
    pXmlWriter.writeEndOpenTag();
    xWriteError(pXmlWriter);
    // Child statuses are nested inside this element, after this task's own error, in run order.
    for (int i = 0; i < fSubTasks.size(); i++)
      fSubTasks.get(i).buildRichStatus(pXmlWriter);
    pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
  }

  public boolean isHaltOnError() {
    return fHaltOnError;
  }

  public void setHaltOnError(boolean pHaltOnError) {
    fHaltOnError = pHaltOnError;
  }

}

/*
 * Runs an ordered list of child batch tasks that are built from nested XML elements. initTask
 * reads the halt flag, and each nested start element is handed to SvcBatch.startTask, which
 * appends any task it returns. run marks the task Pending, runs the children in order with the
 * shared fBatchContext, then records Finished or Failed. buildRichStatus writes this task's
 * element with each child's status nested inside it.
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

/**
 * Représente une séquence de tâches qui peuvent être, elles-mêmes, des séquences.
 * 
 * La séquence peut être arrêtée en cas d'échec d'une tache si elle a été construite avec l'attribut haltOnError="true" (par défaut)
 */
public class SequenceTask extends TaskBase {
  public static final String TAG_SEQUENCE = "sequence";

  public static final String ATT_HALT_ON_ERROR = "haltOnError";

  protected boolean fHaltOnError = true;
  protected List<IBatchTask> fSubTasks = new ArrayList<IBatchTask>();

  @Override
  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog;
    String vStop = pAtts.getValue(ATT_HALT_ON_ERROR);
    // Only the exact string "false" turns halting off, so an absent value or "False" keeps it on.
    fHaltOnError = vStop == null || !vStop.equals("false");
    return this;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    IBatchTask vTask = ((SvcBatch) fInitDialog.getService()).startTask(this, fInitDialog, pUri, pLocalName, pQName, pAttributes);
    if (vTask != null) {
      fSubTasks.add(vTask);
    }
    // Returns whether startTask produced a subtask for this element.
    return vTask != null;
  }

  @Override
  public boolean isSynchRequired() {
    // A sequence needs synch as soon as one child does; an empty sequence returns false.
    for (int i = 0; i < fSubTasks.size(); i++) {
      if (fSubTasks.get(i).isSynchRequired())
        return true;
    }
    return false;
  }

  @Override
  public void run() {
    xSetStatus(StatusTask.Pending);
    StatusTask vEndStatus = StatusTask.Finished;
    try {
      vEndStatus = runSequence(vEndStatus);
    } finally {
      // Set in finally so the status leaves Pending even if runSequence throws.
      xSetStatus(vEndStatus);
    }
  }

  protected StatusTask runSequence(StatusTask pEndStatus) {
    return runSequence(fSubTasks, pEndStatus);
  }

  protected StatusTask runSequence(List<IBatchTask> pSubTasks, StatusTask pEndStatus) {
    try {
      for (int i = 0; i < pSubTasks.size(); i++) {
        IBatchTask vSubTask = pSubTasks.get(i);
        // The context is set just before each child runs.
        vSubTask.setContext(fBatchContext);
        initBeforeSubTaskCall();
        vSubTask.run();
        // With three children where the second fails, halting skips the third; otherwise the third
        // still runs and the result stays Failed.
        if (vSubTask.getStatus() == StatusTask.Failed) {
          pEndStatus = StatusTask.Failed;
          if (fHaltOnError)
            return pEndStatus;
        }
      }
    } catch (Exception e) {
      // An exception from any child stops the remaining children whatever fHaltOnError says.
      pEndStatus = StatusTask.Failed;
      fErrorMsg = LogMgr.getMessage(e);
      if (sTraceBatchErrors.isEnabled())
        LogMgr.publishMessage(fErrorMsg);
    }
    return pEndStatus;
  }

  /**
   * Empty hook, called before each child runs.
   */
  protected void initBeforeSubTaskCall() {
  }

  @Override
  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.writeStartTag(fTaskDef.getLocalName());
    pXmlWriter.writeAttribute("taskId", fId);
    pXmlWriter.writeAttribute("status", getStatus().name());
    pXmlWriter.writeEndOpenTag();
    xWriteError(pXmlWriter);
    for (int i = 0; i < fSubTasks.size(); i++) {
      fSubTasks.get(i).buildRichStatus(pXmlWriter);
    }
    pXmlWriter.writeCloseTag(fTaskDef.getLocalName());
  }

  public boolean isHaltOnError() {
    return fHaltOnError;
  }

  public void setHaltOnError(boolean pHaltOnError) {
    fHaltOnError = pHaltOnError;
  }
}

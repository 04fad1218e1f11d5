/*
 * Ant task that hands its nested XML to a batch service and runs it in the current thread. execute
 * takes the dialog from the project reference vDialog, optionally moves to a sub-dialog and a
 * sibling universe, and looks up the batch service. It then builds a batch dialog whose new
 * context carries that universe and the current thread user. Nested params become batch variables,
 * the first node of the nested tasks fragment is written to bytes and parsed into a batch task,
 * and the build fails unless the task ends with status Finished.
 */
package com.velvevo.m.co.ant;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.core.dialog.Context;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.core.universe.IUniverse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.util.DOMElementWriter;
import org.apache.tools.ant.util.XMLFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Task that delegates immediatly work to a Batch task in the framework
 */
public class BatchTask extends Task {

  /**
   * Path from the project dialog to the dialog to use; null keeps the project dialog.
   */
  protected String fDialog = null;
  /**
   * Id of the batch service looked up in the universe; defaults to "batch".
   */
  protected String fSvcBatch = "batch";
  /**
   * Key into the universe's sibling universes; null keeps the dialog's own universe.
   */
  protected String fSiblingUniverse = null;
  protected XMLFragment fTasks;
  
  private List<BatchTaskParameter> fParameters = null;
  
  @Override
  public void execute() throws BuildException {
    Project vProject = getProject();
    try {
      IDialog vDialog = (IDialog) vProject.getReference("vDialog");
      // The project must hold a dialog under the reference vDialog; without one the task fails,
      // even when a dialog path is set.
      if (vDialog != null && fDialog != null) {
        vDialog = vDialog.goToDialog(fDialog);
      }
      if (vDialog == null)
        throw new BuildException("Dialog is null");
      
      IUniverse vUniverse = vDialog.getUniverse();
      // A missing sibling map and a missing key both end in the same unknown-universe error.
      if (fSiblingUniverse != null) {
        Map<String, IUniverse> vSiblingUniverses = vUniverse.getSiblingUniverses();
        if (vSiblingUniverses != null) {
          vUniverse = vSiblingUniverses.get(fSiblingUniverse);
        } else {
          vUniverse = null;
        }
        if (vUniverse == null)
          throw new BuildException("Unknown univers '%s'", fSiblingUniverse);
      }

      SvcBatch vSvcBatch = (SvcBatch) vUniverse.getService(fSvcBatch);
      if (vSvcBatch == null)
        throw new BuildException("Unknown svcBatch '%s'", fSvcBatch);

      SvcBatchDialog vBatchDialog = vSvcBatch.newDialog();

      Context vCtx = new Context();
      vCtx.setUniverse(vUniverse);
      vCtx.setContextUser(ThreadUser.getUser());
      vBatchDialog.setContext(vCtx);

      BatchContext vTaskContext = vSvcBatch.createBatchContext().initContext(vBatchDialog);

      // Variables are stored in the batch context, which the parsed task receives before it runs.
      if (fParameters != null) {
        for (BatchTaskParameter vParameter : fParameters) {
          vTaskContext.setVariable(vParameter.getName(), vParameter.getValue(), false);
        }
      }
      
      if (fTasks == null)
          throw new BuildException("'tasks' are undefined'");
      
      // Only the first child of the fragment is used, and the cast below requires it to be an
      // element.
      Node vScTask = fTasks.getFragment().getFirstChild();
      
      if (vScTask == null)
        throw new BuildException("'tasks' are undefined'");
      DOMElementWriter vDomWriter = new DOMElementWriter(true);
      ByteArrayOutputStream vBuf = new ByteArrayOutputStream(4096);
      vDomWriter.write((Element) vScTask, vBuf);

      IBatchTask vTask = vSvcBatch.parseTask(vBatchDialog, new ByteArrayInputStream(vBuf.toByteArray()));

      // Excecution du batch
      vTask.setContext(vTaskContext);
      vTask.run();
      // The status text is built in a pooled StringBuilder, which getStringAndFreeStringBuilder
      // returns to the pool once the string is read.
      XmlWriterAppendable vXmlWriter = new XmlWriterAppendable(PoolBuffers.popStringBuilder());
      vTask.buildRichStatus(vXmlWriter);
      String vMsg = PoolBuffers.getStringAndFreeStringBuilder((StringBuilder) vXmlWriter.getAppendable());

      // Only Finished lets the build go on; Failed reports the rich status text, and any other
      // status is reported as abnormal.
      switch (vTask.getStatus()) {
      case Failed:
        throw new BuildException("Batch execution failed : %s", vMsg);
      case Finished:
        break;
      default:
        throw new BuildException("Anormal task status '%s'",vTask.getStatus());
      }

    } catch (BuildException e) {
      // BuildExceptions pass through unchanged; any other exception is wrapped with the task
      // location and keeps the logged message of its cause.
      throw e;
    } catch (Exception e) {
      throw (BuildException) LogMgr.addMessage(new BuildException(e, getLocation()), LogMgr.getMessage(e));
    }
  }


  /**
   * Path of the dialog to go to from the project dialog
   * 
   * @param pDialogPath
   *          The dialog path
   */
  public void setDialog(final String pDialogPath) {
    fDialog = pDialogPath;
  }

  /**
   * SvcBatch id in the universe used
   * 
   * @param pSvcBatch
   *          The SvcBatch id
   */
  public void setSvcBatch(final String pSvcBatch) {
    fSvcBatch = pSvcBatch;
  }

  public void setSiblingUniverse(String pSiblingUniverse) {
    fSiblingUniverse = pSiblingUniverse;
  }

  public void addParam(final BatchTaskParameter pParam) throws BuildException {
    if (fParameters == null) {
      fParameters = new ArrayList<BatchTaskParameter>();
    }
    fParameters.add(pParam);
  }

  public void addTasks(XMLFragment pTasks) {
    fTasks = pTasks;
  }
}

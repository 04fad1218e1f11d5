/*
 * Runs a batch script as a job. It looks up the batch service named in the job properties and
 * builds a dialog bound to the job's universe and the current thread user. It seeds a batch
 * context with the remaining properties as variables, then parses and runs the script text.
 * Afterwards the task's rich status is rendered as XML into a pooled buffer and returned, with a
 * job outcome mapped from the task status.
 */
package eu.velvevo.core.executor;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.Context;
import eu.velvevo.core.executor.JobResult.EJobSucess;
import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.core.universe.IUniverse;

import java.io.StringReader;
import java.util.Map;
import java.util.Map.Entry;

public class BatchJob extends JobUniverse {

  public static final String PROP_svcBatch = "svcBatch";
  public static final String PROP_batch = "batch";
  

  @Override
  protected JobResult executeJob() throws Exception {
    IUniverse vUniverse = getUniverse();
    Map<String, Object> vProps = getProps();
    SvcBatch vSvc = (SvcBatch)vUniverse.getService((String)vProps.get(PROP_svcBatch));
    SvcBatchDialog vDialog = vSvc.newDialog();
    Context vCtx = new Context();
    vCtx.setUniverse(vUniverse);
    vCtx.setContextUser(ThreadUser.getUser());
    vDialog.setContext(vCtx);
    StringReader vReader = new StringReader((String)vProps.get(PROP_batch));
    BatchContext vTaskContext = vSvc.createBatchContext().initContext(vDialog);
    // Every property except the two reserved keys becomes a context variable, so props {svcBatch,
    // batch, day=3} seed only day=3.
    for (Entry<String, Object> vProp : vProps.entrySet()) {
      if(!vProp.getKey().equals(PROP_batch) && !vProp.getKey().equals(PROP_svcBatch)) {
        vTaskContext.setVariable(vProp.getKey(), vProp.getValue(), false);        
      }
    }
    IBatchTask vTask = vSvc.parseTask(vDialog, vReader);
    vTask.setContext(vTaskContext);
    vTask.run();
    XmlWriterAppendable vXmlWriter = new XmlWriterAppendable(PoolBuffers.popStringBuilder());
    vTask.buildRichStatus(vXmlWriter);
    // This call both extracts the text and returns to the pool the builder taken by
    // popStringBuilder, so the builder is not reused while the XML writer still holds it.
    String vMsg = PoolBuffers.getStringAndFreeStringBuilder((StringBuilder)vXmlWriter.getAppendable());
    // Only Failed and Finished map to a result, as finalFailure and finished, so this job never
    // reports attemptFailed; any other status after run() raises ScException instead.
    switch(vTask.getStatus()) {
    case Failed:
      return new JobResult(EJobSucess.finalFailure, vMsg);
    case Finished:
      return new JobResult(EJobSucess.finished, vMsg);
    default:
      throw new ScException("Anormal task status "+vTask.getStatus());
    }
    
  }
}

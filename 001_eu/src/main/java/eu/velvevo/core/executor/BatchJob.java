/*
 * Runs a batch script stored as text in the job's properties and turns the task's end state into a
 * job result. It resolves the batch service and builds a dialog context. That context is bound to
 * either a forced exec frame or the universe, along with the current thread user. It then copies
 * the other properties into the batch context as variables before parsing and running the task.
 * The task's rich status, written as XML, becomes the result message.
 */
package eu.velvevo.core.executor;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.Context;
import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.core.universe.IUniverse;

import java.io.StringReader;
import java.util.Map;

public class BatchJob extends JobUniverse {

  public static final String PROP_svcBatch = "svcBatch";
  public static final String PROP_batch = "batch";
  public static final String PROP_forceExecFrame = "forceExecFrame";

  @Override
  protected JobResult executeJob() throws Exception {
    IUniverse vUniverse = getUniverse();
    Map<String, Object> vProps = getProps();
    // The service code comes from svcBatch when present; otherwise the service registered as
    // "batch" is used.
    SvcBatch vSvc = (SvcBatch)vUniverse.getService(vProps.get(PROP_svcBatch) != null ? (String)vProps.get(PROP_svcBatch) : "batch");
    SvcBatchDialog vDialog = vSvc.newDialog();
    Context vCtx = new Context();
    String vExecFrameCode = (String) vProps.get(PROP_forceExecFrame);
    // With forceExecFrame set, the context gets that frame and setUniverse is not called;
    // otherwise it is bound to the universe directly.
    if (vExecFrameCode != null) {
      vCtx.setContextExecFrame(getUniverse().getExecFrame(vExecFrameCode));
    } else {
      vCtx.setUniverse(vUniverse);
    }
    vCtx.setContextUser(ThreadUser.getUser());
    vDialog.setContext(vCtx);
    // The batch property must be a non-null string, since StringReader reads its length when
    // constructed.
    StringReader vReader = new StringReader((String)vProps.get(PROP_batch));
    BatchContext vTaskContext = vSvc.createBatchContext().initContext(vDialog);
    // Every property except batch and svcBatch becomes a variable, so forceExecFrame is copied in
    // too.
    for (Map.Entry<String, Object> vProp : vProps.entrySet()) {
      if (!vProp.getKey().equals(PROP_batch) && !vProp.getKey().equals(PROP_svcBatch)) {
        vTaskContext.setVariable(vProp.getKey(), vProp.getValue(), false);
      }
    }
    IBatchTask vTask = vSvc.parseTask(vDialog, vReader);
    vTask.setContext(vTaskContext);
    vTask.run();
    // The builder comes from a pool and goes back through getStringAndFreeStringBuilder; the cast
    // below relies on the writer's appendable being that same builder.
    XmlWriterAppendable vXmlWriter = new XmlWriterAppendable(PoolBuffers.popStringBuilder());
    vTask.buildRichStatus(vXmlWriter);
    String vMsg = PoolBuffers.getStringAndFreeStringBuilder((StringBuilder)(vXmlWriter.getAppendable()));
    // Failed maps to finalFailure and Finished to finished; any other status makes the job throw.
    switch (vTask.getStatus()) {
    case Failed:
      return new JobResult(JobResult.EJobSucess.finalFailure, vMsg);
    case Finished:
      return new JobResult(JobResult.EJobSucess.finished, vMsg);
    default:
      throw new ScException("Anormal task status "+vTask.getStatus()); // devrait jamais se produire
    }
  }

}

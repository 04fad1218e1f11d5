package eu.velvevo.wspodb.wsp.act;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;
import com.velvevo.src.feature.tasks.ISrcTask;
import com.velvevo.src.feature.tasks.ITasksAspect;

import eu.velvevo.wspodb.stateless.act.StatelessSrcAnnot;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

/** The tasks of a database workspace, known by the RID of their record ("#cluster:position"). */
public class OdbWspTasks implements ITasksAspect {

  protected final OdbWspDefinition fWspDef;

  public OdbWspTasks(OdbWspDefinition pWspDef) {
    fWspDef = pWspDef;
  }

  @Override
  public ISrcTask loadTask(Object pTaskId) throws Exception {
    // A task id may be an ORID or its text form ("#cluster:position"), which is parsed into a
    // record id.
    return OdbWspSrcAnnot.load(fWspDef, pTaskId instanceof ORID ? (ORID) pTaskId : new ORecordId(pTaskId.toString()));
  }

  /** A task of the workspace, its record saved with its scId. */
  @Override
  public ISrcTask createTask() throws Exception {
    StatelessSrcAnnot vAnnot = new StatelessSrcAnnot(null, fWspDef);
    // The annotation gets its public scId, made if missing, before it is wrapped as a task.
    vAnnot.getPublicScId(true);
    return new OdbWspSrcAnnot(fWspDef, vAnnot);
  }
}

/*
 * Runs a search over every task of the current workspace. It loads the workspace record through
 * the driver's thread-local database, takes its task reverse links and hands them to ActIt, which
 * applies the period and stage filters. A workspace without task links yields an empty iterator.
 */
package eu.velvevo.wspodb.search.execexp;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchResultRow;

import eu.velvevo.commons.util.collections.CollectionUtil;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.lib.act.ValueRevLinksAct;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;
import eu.velvevo.wspodb.wsp.src.OdbWspSrcNodeAbstract;

import java.util.Iterator;

/**
 * Classe d'executions des expressions de recherche de toutes les tâches
 *
 */
public class TasksAllExecExp extends ActExecExpBase {

  public TasksAllExecExp(ISearchExecutor pExecutor) {
    super(pExecutor);
  }

  @SuppressWarnings("unchecked")
  @Override
  public Iterator<ISearchResultRow.ISearchResultRowInternal> search(ISearchContext.ISearchContextInternal pContext) {
    OdbWspSrcNodeAbstract vOdbWspNode = pContext.getSrcFrom().getAspect(OdbWspSrcNodeAbstract.ODBWSPSRCNODE_ASPECT_TYPE);
    OdbWspDefinition vWspDef = vOdbWspNode.getWspDefinition();
    IRecordStruct<IValue<?>> vWspRec = (IRecordStruct<IValue<?>>) vWspDef.getDbDriver().getThreadLocalDatabase().load(vWspDef.getWspRid());
    ValueRevLinksAct vRevLinks = vWspRec.getRevLinks(WspOdbTypes.REVLINKS_TASK_WSP);
    if (vRevLinks == null)
      return CollectionUtil.emptyIterator();
    // Only ascending order can be served here: with a descending expression, ActIt throws as soon
    // as a stage map is present.
    return new ActIt().initIterator(this, pContext, vRevLinks);
  }

}

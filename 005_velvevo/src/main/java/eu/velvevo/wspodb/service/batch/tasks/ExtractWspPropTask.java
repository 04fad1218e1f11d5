/*
 * Returns a workspace definition parameter for a batch task: variables in the workspace code are
 * replaced, its handler is looked up, and null is returned when none matches.
 */
package eu.velvevo.wspodb.service.batch.tasks;

import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wsp.service.batch.BatchWspContext;
import eu.velvevo.wsp.service.batch.tasks.ExtractSrcNodeFieldTask;

public class ExtractWspPropTask extends ExtractSrcNodeFieldTask {
  
  @Override
  public Object resolveValue() throws Exception {
    IWspHandler vWspHandler = ((BatchWspContext)fBatchContext).findWspHandler(replaceVars(fWspCode, fBatchContext));
    return vWspHandler != null ? vWspHandler.getWspDefinition().getWspParam(fFieldKey) : null;
  }
}

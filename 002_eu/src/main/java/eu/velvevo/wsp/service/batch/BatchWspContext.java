/*
 * Resolves the workspace and source URI that a workspace batch task acts on. The value is either
 * given explicitly, after variable substitution, or taken from the _CurrentWspCode and
 * _CurrentSrcUri variables set by an enclosing task. Exceptions are rethrown wrapped in
 * TunneledException.
 */
package eu.velvevo.wsp.service.batch;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.core.service.batch.tasks.TaskBase;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IRepositoryHandler;
import eu.velvevo.wsp.repos.IWspHandler;

public class BatchWspContext extends BatchContext implements IRepositoryHandler {

  public static final String CURRENTWSP_VARNAME = "_CurrentWspCode";
  public static final String CURRENTSRCURI_VARNAME = "_CurrentSrcUri";

  @Override
  public SvcBatchWsp getService() {
    return (SvcBatchWsp)super.getService();
  }

  @Override
  public IRepository getRepository() {
    return getService().getRepository(getDialog());
  }

  public IWspHandler findWspHandler(String pWspCode) {
    try {
      if(pWspCode == null) {
        // A null code means the enclosing task's workspace; this variable holds the IWspHandler
        // itself rather than a code, and its absence is an error.
        VarValue vVal = getVariable(CURRENTWSP_VARNAME);
        if(vVal == null) {
          throw LogMgr.newException("No workspace found in the task context.");
        }
        return (IWspHandler) vVal.getValue();
      } else {
        // Remplacement des variables avant de chercher le code du wsp.
        pWspCode = TaskBase.replaceVars(pWspCode, this);
        IWspHandler vWsp = getRepository().getWspHandler(pWspCode, true);
        if(vWsp == null) {
          throw LogMgr.newException("Workspace code '%s' not found.", pWspCode);
        } else {
          return vWsp;
        }
      }
    } catch(Exception e) {throw TunneledException.wrap(e);}
  }

  public String findRootItemUri(String pUri) {
    try {
      if(pUri == null) {
        VarValue vVal = getVariable(CURRENTSRCURI_VARNAME);
        if(vVal == null) {
          throw LogMgr.newException("No srcUri found in the task context.");
        } else {
          return (String) vVal.getValue();
        }
      } else {
        // An explicit URI only goes through variable substitution; whether the node exists is not
        // checked here.
        return TaskBase.replaceVars(pUri, this);
      }
    } catch(Exception e) {throw TunneledException.wrap(e);}
  }

}

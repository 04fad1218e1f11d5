/*
 * Copies HTTP request parameters into an SvcExecutorDialog according to its action, before the
 * dialog runs. Actions on an existing job read jobId, the find actions parse the criterions
 * parameter from CDM or JSON, and CreateJob reads jobDatas and date. Other actions read nothing.
 */
package eu.velvevo.core.service.executor;

import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SvcExecutorReader extends ReaderParamsBase {
  
  public static final SvcExecutorReader SINGLETON = new SvcExecutorReader();
  
  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    SvcExecutorDialog vDialog = (SvcExecutorDialog) pDialog;
    String vCdAction = vDialog.getCdAction();
    if(vCdAction.equals(SvcExecutorDialog.CDACTION_ForceExecuteJob) || vCdAction.equals(SvcExecutorDialog.CDACTION_ScheduleJob) || vCdAction.equals(SvcExecutorDialog.CDACTION_GetJob) || vCdAction.equals(SvcExecutorDialog.CDACTION_DeleteJob) || vCdAction.equals(SvcExecutorDialog.CDACTION_MoveJobInQueue)) {
      vDialog.setParamJobId(pRequest.getParameter("jobId"));
      if(vCdAction.equals(SvcExecutorDialog.CDACTION_MoveJobInQueue))
        vDialog.setParamJobDatas(pRequest.getParameter("offset"));
      // ScheduleJob also reads the new run time from the date parameter.
      if(vCdAction.equals(SvcExecutorDialog.CDACTION_ScheduleJob))
        vDialog.setParamPlannedDate(ObjectConverter.getLong(pRequest.getParameter("date")));
    } else if(vCdAction.equals(SvcExecutorDialog.CDACTION_FindJobs) || vCdAction.equals(SvcExecutorDialog.CDACTION_FindMyJobs)) {
      vDialog.setParamCriterions((Map) CdmObjectBuilder.parseCdmOrJson(pRequest.getParameter("criterions")));
    } else if(vCdAction.equals(SvcExecutorDialog.CDACTION_CreateJob)) {
      vDialog.setParamJobDatas(pRequest.getParameter("jobDatas"));
      // The date parameter sets the planned run time; the dialog schedules only when it is
      // positive.
      vDialog.setParamPlannedDate(ObjectConverter.getLong(pRequest.getParameter("date")));
    }
  }

}

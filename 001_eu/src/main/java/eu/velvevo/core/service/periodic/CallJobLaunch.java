/*
 * Periodic launch that runs an executor job. The job is either looked up by code at each run or
 * given directly as a JobDef. run submits the job with its default options and polls every 100 ms
 * until the job's status is finished. It throws with the JSON of the last try's result when that
 * try ends in final failure. The finally block counts the run toward the maximum.
 */
package eu.velvevo.core.service.periodic;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.executor.IExecutor;
import eu.velvevo.core.executor.IJob;
import eu.velvevo.core.executor.IJobHandler;
import eu.velvevo.core.executor.JobResult;
import eu.velvevo.core.executor.PeriodicTimer;
import eu.velvevo.core.service.executor.SvcExecutor;

import java.util.Map;

public class CallJobLaunch extends SvcPeriodicLauncher.LaunchBase {

	/**
	 * Each constructor sets only one of fJobCode and fJobDef, and the code is checked first when
	 * both are present.
	 */
	private String fJobCode;
	private SvcExecutor.JobDef fJobDef;
	private Map<String, Object> fProps;

	public CallJobLaunch(String pCode, boolean pEnabled, PeriodicTimer pTimer, String pAccount, Map<String, Object> pProps, int pMaxRuns, String pJobCode) {
		super(pCode, pEnabled, pTimer, pAccount, pMaxRuns);
		fJobCode = pJobCode;
		fProps = pProps;
	}

	public CallJobLaunch(String pCode, boolean pEnabled, PeriodicTimer pTimer, String pAccount, Map<String, Object> pProps, int pMaxRuns, SvcExecutor.JobDef pJobDef) {
		super(pCode, pEnabled, pTimer, pAccount, pMaxRuns);
		fJobDef = pJobDef;
		fProps = pProps;
	}

	@Override
	public void run(SvcPeriodicLauncher pSvc) throws Exception {
		try {
			if (fJobCode == null && fJobDef == null) {
				throw LogMgr.newException("No job defined.");
			}
			SvcExecutor.JobDef vJobDef;
			if (fJobCode != null) {
				// Looked up at every run, so the definition in force at that moment is used. A
				// code unknown to the executor service fails the run.
				vJobDef = pSvc.fSvcExecutor.getJobDef(fJobCode);
				if (vJobDef == null) {
					throw LogMgr.newException("JobCode '%s' undefined.", fJobCode);
				}
			}
			else {
				vJobDef = fJobDef;
			}
			IExecutor vExecutor = pSvc.fSvcExecutor.getExecutor();
			IJob vJob = vJobDef.newJob(fProps);
			IJobHandler vJobHandler = vExecutor.executeJob(vJob, vJob.getDefaultExecOptions());
			// Blocks the launcher thread with no timeout until the job finishes.
			while (!vJobHandler.getLastJobStatus().isFinished()) {
				Thread.sleep(100);
			}
			// Only finalFailure counts as an error; every other outcome ends the run normally.
			if (vJobHandler.getLastTry().getResult().getJobSuccess() == JobResult.EJobSucess.finalFailure) {
				JsonSerializer vError = new JsonSerializer();
				vJobHandler.getLastTry().getResult().writeJson(vError);
				throw LogMgr.newException("Failed job execution '%s': \n%s", vJobDef.getCode(), vError.getAppendable().toString());
			}
		}
		finally {
			// Counts the run toward the maximum whether the job succeeded, failed or was never
			// found.
			super.runBaseEnd(pSvc);
		}
	}
}

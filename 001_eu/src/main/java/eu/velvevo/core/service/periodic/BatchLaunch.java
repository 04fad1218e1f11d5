/*
 * Periodic launch that runs a batch script, held as text, through the batch service. run gives a
 * new dialog a context for the current thread user. It copies the properties into the batch
 * context as variables, parses the script, attaches the context and runs the task. Afterwards, it
 * renders the task's rich status as XML and throws with that text when the status is not Finished.
 * The finally block counts every run, failed or not, toward the maximum.
 */
package eu.velvevo.core.service.periodic;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.core.dialog.Context;
import eu.velvevo.core.executor.PeriodicTimer;
import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatchDialog;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Standard ILaunch executing a batch
 *
 */
public class BatchLaunch extends SvcPeriodicLauncher.LaunchBase {

	/**
	 * May be null at construction and set later through setBatchString, but it must be set before
	 * run.
	 */
	String fBatchString;
	/**
	 * Created lazily by addBatchProperty when the constructor was given null.
	 */
	Map<String, Object> fBatchProps = null;

	public BatchLaunch(String pCode, boolean pEnabled, PeriodicTimer pTimer, String pAccount, String pBatchString, int pMaxRuns,
			Map<String, Object> pBatchProps) {
		super(pCode, pEnabled, pTimer, pAccount, pMaxRuns);
		fBatchString = pBatchString;
		fBatchProps = pBatchProps;
	}

	public BatchLaunch(String pCode, boolean pEnabled, PeriodicTimer pTimer, String pAccount, int pMaxRuns, Map<String, Object> pBatchProps) {
		this(pCode, pEnabled, pTimer, pAccount, null, pMaxRuns, pBatchProps);
	}

	public void setBatchString(String pBatchString) {
		fBatchString = pBatchString;
	}

	public void addBatchProperty(String pKey, Object pValue) {
		if (fBatchProps == null) {
			fBatchProps = new HashMap<String, Object>();
		}
		// A repeated key overwrites the earlier value.
		fBatchProps.put(pKey, pValue);
	}

	@Override
	public void run(SvcPeriodicLauncher pSvc) throws Exception {
		try {
			SvcBatchDialog vDialog = pSvc.fSvcBatch.newDialog();
			Context vCtx = new Context();

			vCtx.setUniverse(pSvc.getUniverse());
			// When started by SvcPeriodicLauncher.plan, this runs inside the thread session
			// wrapped for the launch account.
			vCtx.setContextUser(ThreadUser.getUser());
			vDialog.setContext(vCtx);

			// A missing script fails the run. runBaseEnd still counts it.
			if (fBatchString == null) {
				throw LogMgr.newException("BatchString undefined.");
			}

			StringReader vReader = new StringReader(fBatchString);
			BatchContext vTaskContext = pSvc.fSvcBatch.createBatchContext().initContext(vDialog);

			// parametrage et lancement du batch
			if (fBatchProps != null) {
				for (Map.Entry<String, Object> vProp : fBatchProps.entrySet()) {
					vTaskContext.setVariable(vProp.getKey(), vProp.getValue(), false);
				}
			}
			IBatchTask vTask = pSvc.fSvcBatch.parseTask(vDialog, vReader);
			vTask.setContext(vTaskContext);
			vTask.run();

			// On remonte le status
			XmlWriterAppendable vXmlWriter = new XmlWriterAppendable(PoolBuffers.popStringBuilder());
			// The status is rendered into a pooled builder, which getStringAndFreeStringBuilder
			// turns into a string and gives back to the pool.
			vTask.buildRichStatus(vXmlWriter);
			String vMsg = PoolBuffers.getStringAndFreeStringBuilder((StringBuilder) vXmlWriter.getAppendable());
			// Any final status other than Finished is raised as an error that carries the rendered
			// status. The launcher's plan logs it.
			if (vTask.getStatus() != IBatchTask.StatusTask.Finished) {
				throw LogMgr.newException("Bad task status '%s': \n%s", vTask.getStatus(), vMsg);
			}
		}
		finally {
			// Runs even when the batch throws, so a failing launch is still disabled after its
			// maximum number of runs.
			super.runBaseEnd(pSvc);
		}
	}
}

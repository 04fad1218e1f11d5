package eu.velvevo.core.service.periodic;

import eu.velvevo.commons.actlog.ActLogField;
import eu.velvevo.commons.actlog.ActLogType;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.executor.DelayedExecutor;
import eu.velvevo.core.executor.PeriodicTimer;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.executor.SvcExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Periodic jobs launching service
 *
 */
public class SvcPeriodicLauncher extends SvcBase {


	/**
	 * Interface of a launch object managed by the service
	 */
	public interface ILaunch {

		/**
		 * @return Returns the code associated with it
		 */
		String getCode();

		/**
		 * @return Returns true if launch could be executed, false elsewhere.
		 */
		boolean isEnabled();

		/**
		 * Set if launch could be executed
		 *
		 * @param pIsEnabled true if launch could be executed, false elsewhere.
		 */
		void setEnabled(boolean pIsEnabled);

		/**
		 * @return Returns the delay in milliseconds until the next execution of the launch
		 */
		long getNextDelay();

		/**
		 * Account the run is executed under through wrapThreadSession. It is also recorded in the
		 * activity log.
		 */
		String getAccount();

		/**
		 * Must execute this launch
		 *
		 * @param pSvc the launch service
		 */
		void run(SvcPeriodicLauncher pSvc) throws Exception;
	}

	/**
	 * Basic minimum implementation of a launch object
	 */
	public static abstract class LaunchBase implements ILaunch {

		protected String fCode;
		protected boolean fEnabled;
		protected PeriodicTimer fTimer;
		protected String fAccount;
		protected int fMaxRuns;
		/**
		 * Counted only when fMaxRuns is above 0.
		 */
		private int fCountRuns = 0;
		protected Future<?> fFuture;

		/**
		 * @param pCode the code of this launch
		 * @param pEnabled the enabling of the launch
		 * @param pTimer the timer that determines the period and next delay of launching
		 * @param pAccount the account to execute the launch
		 * @param pMaxRuns the maximum number of time the launch could be executed. No limit if 0 is set.
		 */
		public LaunchBase(String pCode, boolean pEnabled, PeriodicTimer pTimer, String pAccount, int pMaxRuns) {
			fCode = pCode;
			fEnabled = pEnabled;
			fTimer = pTimer;
			fAccount = pAccount;
			fMaxRuns = pMaxRuns;
		}

		/**
		 * @param pCode the code of this launch
		 * @param pEnabled the enabling of the launch
		 * @param pTimer the timer that determines the period and next delay of launching
		 * @param pAccount the account to execute the launch
		 */
		public LaunchBase(String pCode, boolean pEnabled, PeriodicTimer pTimer, String pAccount) {
			this(pCode, pEnabled, pTimer, pAccount, 0);
		}

		/**
		 * @see eu.velvevo.core.service.periodic.SvcPeriodicLauncher.ILaunch#getCode()
		 */
		@Override
		public String getCode() {
			return fCode;
		}

		/**
		 * @see eu.velvevo.core.service.periodic.SvcPeriodicLauncher.ILaunch#isEnabled()
		 */
		@Override
		public boolean isEnabled() {
			return fEnabled;
		}

		/**
		 * Must be called at end of run method to manage the number of run
		 */
		public void runBaseEnd(SvcPeriodicLauncher pSvc) throws Exception {
			// For example, with fMaxRuns at 3 the launch disables itself after its third counted
			// run. With 0 or a negative value it never does.
			if (fMaxRuns > 0) {
				fCountRuns++;
				if (fEnabled && fCountRuns >= fMaxRuns) {
					setEnabled(false);
				}
			}
		}

		/**
		 * @see eu.velvevo.core.service.periodic.SvcPeriodicLauncher.ILaunch#setEnabled(boolean)
		 */
		@Override
		public void setEnabled(boolean pEnabled) {
			// cancel(false) lets a run in progress finish.
			if (!pEnabled && fFuture != null) {
				fFuture.cancel(false);
				fFuture = null;
			}
			fEnabled = pEnabled;
		}

		/**
		 * @see eu.velvevo.core.service.periodic.SvcPeriodicLauncher.ILaunch#getNextDelay()
		 */
		@Override
		public long getNextDelay() {
			// Delay from now until the next time the timer allows.
			return fTimer.getNextDelay(System.currentTimeMillis(), 0, TimeUnit.MILLISECONDS);
		}

		/**
		 * @see eu.velvevo.core.service.periodic.SvcPeriodicLauncher.ILaunch#getAccount()
		 */
		@Override
		public String getAccount() {
			return fAccount;
		}
	}

	/**
	 * Simple log type to follow the execution of a launch
	 *
	 */
	public static class PeriodicLaunchLog extends ActLogType {

		@ActLogField("code")
		public String fCode;

		@ActLogField("duration")
		public long fDuration;

		@ActLogField("account")
		public String fAccount;

		public PeriodicLaunchLog(ILaunch pLaunch, long pDuration) {
			super("periodicLaunch");
			fCode = pLaunch.getCode();
			fAccount = pLaunch.getAccount();
			fDuration = pDuration;
		}
	}

	// ------------- Variables and inits ----------------------//

	protected List<ILaunch> fLaunchs = new ArrayList<ILaunch>();
	/**
	 * Last future scheduled by plan for each launch, replaced on every re-plan.
	 */
	protected Map<ILaunch, Future<?>> fFutureRuns = new HashMap<ILaunch, Future<?>>();
	protected DelayedExecutor fDelayedExecutor = new DelayedExecutor();

	protected SvcBatch fSvcBatch;
	protected SvcExecutor fSvcExecutor;

	protected boolean fFrozen = false;

	@Override
	public ISvcDialog newDialog() {
		return new SvcPeriodicLauncherDialog(this);
	}

	@Override
	public void initAndLinkSvcs() {
		fSvcBatch = (SvcBatch) getUniverse().getService("batch");
		fSvcExecutor = (SvcExecutor) getUniverse().getService("executor");
	}

	/**
	 * Plans the enabled launches given by the loader, once the services they call are linked.
	 */
	@Override
	public void startSvc() {
		for (ILaunch vLaunch : fLaunchs) {
			if (vLaunch.isEnabled()) {
				plan(vLaunch, fDelayedExecutor);
			}
		}
	}

	// ------------- API ----------------------//

	public List<ILaunch> getLaunchs() {
		return fLaunchs;
	}

	/**
	 * Enabled launches are scheduled at once. getLaunch returns the first launch with a given
	 * code.
	 */
	public void addLaunch(ILaunch pLaunch) {
		fLaunchs.add(pLaunch);
		if (pLaunch.isEnabled()) {
			plan(pLaunch, fDelayedExecutor);
		}
	}

	/**
	 * @param pCode code du traitement a lancer
	 */
	public ILaunch getLaunch(String pCode) {
		for (ILaunch vLaunch : fLaunchs) {
			// Every launch code must be non-null.
			if (vLaunch.getCode().equals(pCode)) {
				return vLaunch;
			}
		}
		return null;
	}

	/**
	 * Used internally to plan periodic launching of jobs
	 */
	public void plan(ILaunch pLaunch, DelayedExecutor pExecutor) {
		// Plan is called again only after a run ends. The next delay is therefore measured from
		// the end of the previous run, so runs never overlap.
		long vNext = pLaunch.getNextDelay();
		Future<?>[] vSelf = new Future<?>[1];
		synchronized (fFutureRuns) {
		Future<?> fFuture = pExecutor.executeIn(getUniverse().wrapThreadSession(() -> {
			try {
				long vStart = System.currentTimeMillis();
				// A failure is logged, and rescheduling still goes ahead. The activity log is
				// written only for runs that end normally.
				pLaunch.run(this);
				getUniverse().logActivity(new PeriodicLaunchLog(pLaunch, System.currentTimeMillis() - vStart));
			}
			catch (Exception e) {
				LogMgr.publishException(e, "PeriodicLaunch '" + pLaunch.getCode() + "' failed", ILogMsg.LogType.Error);
			}
			// runBaseEnd may just have disabled the launch on reaching fMaxRuns, which ends the
			// chain here.
			synchronized (fFutureRuns) {
				if (!fFrozen && pLaunch.isEnabled() && fFutureRuns.get(pLaunch) == vSelf[0]) {
					plan(pLaunch, pExecutor);
				}
			}
		}, pLaunch.getAccount()), vNext, TimeUnit.MILLISECONDS);
		vSelf[0] = fFuture;
		fFutureRuns.put(pLaunch, fFuture);
		}
	}

	public void enableLaunch(String pCode) {
		ILaunch vLaunch = getLaunch(pCode);
		if (vLaunch != null && !vLaunch.isEnabled()) {
			vLaunch.setEnabled(true);
			if (!fFrozen) {
				plan(vLaunch, fDelayedExecutor);
			}
		}
	}

	public void disableLaunch(String pCode) {
		ILaunch vLaunch = getLaunch(pCode);
		if (vLaunch != null && vLaunch.isEnabled()) {
			vLaunch.setEnabled(false);
			if (fFutureRuns.containsKey(vLaunch)) {
				// A run in progress finishes, then does not re-plan because the launch is now
				// disabled.
				fFutureRuns.get(vLaunch).cancel(false);
			}
		}
	}

	public void setFrozen(boolean pFrozen) {
		if (fFrozen == pFrozen){
			return;
		}
		// Freezing cancels pending runs but keeps the enabled flags. Unfreezing re-plans every
		// enabled launch with a fresh delay.
		if (!fFrozen) {
			fFrozen = true;
			for (ILaunch vLaunch : fLaunchs) {
				if (fFutureRuns.containsKey(vLaunch)) {
					fFutureRuns.get(vLaunch).cancel(false);
				}
			}
		}
		else {
			fFrozen = false;
			for (ILaunch vLaunch : fLaunchs) {
				if (vLaunch.isEnabled()) {
					plan(vLaunch, fDelayedExecutor);
				}
			}
		}
	}

	public boolean isFrozen() {
		return fFrozen;
	}

	/**
	 * Runs in the caller's thread, outside the schedule and without an activity log entry. For
	 * LaunchBase it still counts toward fMaxRuns.
	 */
	public void runLaunch(String pCode) throws Exception {
		ILaunch vLaunch = getLaunch(pCode);
		if (vLaunch != null) {
			vLaunch.run(this);
		}
	}
}

package eu.velvevo.core.executor;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.universe.IUniverse;

import java.util.Map;
import java.util.concurrent.Executor;

import org.xml.sax.Attributes;

/**
 * Job executor. Optional capabilities such as IJobFinder, IScheduler and IJobExecutorFreezable are
 * reached through getAdapted.
 */
public interface IExecutor extends Executor, IAdaptable {

  public static interface IExecutorInternal extends IExecutor {

    Map<String, ? extends Object> getEnvironment();

    void setEnvironment(Map<String, ? extends Object> pEnvironment);

    IFragmentSaxHandler initFromXml(IUniverse.IUniverseInternal pUniverse, IDataResolver pDataResolver, IAdaptable pInitContext, Attributes pAttributes);

    /**
     * Called once before any job call. Gives the executor the storage that will feed it tries
     * through launch.
     */
    void startExecutor(IJobStorage pJobStrage);

    void stopExecutor();

    /**
     * Entry point for the storage to run one try. The try must end up reported through the
     * storage's tryEnded.
     */
    void launch(IJobHandler.IJobTry pJobTry);
  }

  /**
   * Lets launching of new tries be paused and resumed.
   */
  public static interface IJobExecutorFreezable {
    boolean isFrozen();
    void freezeLaunchJob(boolean pFreeze);
  }

  /**
   * execution options demandan t de ne pas récupérer les données si le JobStorage ne peut le faire immédiatement.
   */
  public static final String EXECOPTION_noRecovery = "noRecovery";
  /**
   * execution option indiquant le nombre de reprise après erreur GlobalFailure non-final
   */
  public static final String EXECOPTION_autoRetry = "autoRetry";
  /**
   * execution option info sur une exécution à distance [par défaut non-isolée]
   */
  public static final String EXECOPTION_remoteExec = "remoteExec";

  @Override
  void execute(Runnable pCommand);

  /**
   * Creates the handler and its first try at once.
   */
  IJobHandler executeJob(IJob pJob, Map<String, Object> pExecOptions);

  /**
   * Lance la première exécution si cela n'a pas encore été fait
   * @return true si une exécution a été lancée ou si cela avait déjà été fait. False si juste l'objet persistant a été initialisé
   */
  boolean forceExecuteJob(IJobHandler pJobHandler);

  IJobHandler getJobById(String pJobId);
}

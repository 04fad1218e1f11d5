package eu.velvevo.core.executor;

import com.velvevo.src.ISrcContent;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.commons.util.lang.IAdaptable;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

/**
 * Un job est une action "background" à exécuter.<br/>
 * Il hérite de l'interface {@link Callable} pour permettre de faire son exécution sans y ajouter de paramètres supplémentaires. Ces derniers sont
 * ajoutés via {@link #setContext(IJobSession, Map)}.
 */
public interface IJob extends Callable<JobResult>, IAdaptable, IJsonisable {

  public static final String ENVKEY_ScUniverse = "ScUniverse";

  public static interface IJobSession {
    /** Retourne le compte utilisateur au nom de qui le job s'execute */
    String getOnBehalfOfUserAccount();

    /** Permet au job de stocker des points de reprise (key-value). */
    void saveCheckpoint(String pKey, Object pValue);

    /** Permet au job de retrouver les points de reprise */
    Object loadCheckpoint(String pKey);

    /**
     * Retourne les datas du job pour le path donné.
     */
    ISrcContent getDatas(String pPath);
  }

  /**
   * Implementers supply only callAsync(); the inherited call() blocks on it, so a synchronous
   * caller waits for the whole asynchronous run.
   */
  public static interface IJobAsync extends IJob {
    /**
     * Version asynchrone du job.
     */
    CompletableFuture<JobResult> callAsync();

    /** Version synchrone : attend la fin de {@link #callAsync()}. */
    @Override
    default JobResult call() throws Exception {
      // Blocks the calling thread until the future completes; an exceptional completion is
      // rethrown wrapped in ExecutionException, and a cancelled one as CancellationException.
      return callAsync().get();
    }
  }

  @Override
  JobResult call() throws Exception;

  String getJobSgn();

  Map<String, Object> getProps();

  /**
   * Permet de transmettre au job un contexte d'exécution, c'est à dire une liste de key-value.
   */
  void setContext(IJobSession pSession, Map<String, ? extends Object> pContext);

  Map<String, Object> getDefaultExecOptions();

  /**
   * Remplit le job à partir d'un map équivalent à une chaine Json.
   */
  IJob initFromJson(Map<String, Object> pJson);

  @Override
  void writeJson(@NotNull IJsonSerializer pJson);

}

package eu.velvevo.core.executor;

import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.util.lang.ScException;

import java.util.List;
import java.util.Map;

public interface IJobHandler {

  /**
   * Value of getPlanned() for a job with no planned date.
   */
  long NOT_PLANNED = -1;

  /**
   * Codes round-trip through getValue and fromValue. Each code must stay unique and fit in a byte.
   */
  enum EJobStatus {
    waiting(1),
    launched(2),
    pending(3),
    done(4),
    failed(5),
    planned(11);

    protected final byte fValue;

    /**
     * Returns null for an unknown code rather than throwing.
     */
    public static EJobStatus fromValue(byte pValue) {
      switch (pValue) {
      case 1:  return waiting;
      case 2:  return launched;
      case 3:  return pending;
      case 4:  return done;
      case 5:  return failed;
      case 11: return planned;
      default: return null;
      }
    }

    EJobStatus(int pValue) {
      fValue = (byte)pValue;
    }

    public byte getValue() {
      return fValue;
    }

    /**
     * planned is neither in the queue nor finished.
     */
    public boolean isInQueue() {
      return this == waiting || this == launched || this == pending;
    }

    public boolean isFinished() {
      return this == done || this == failed;
    }
  }

  /**
   * Résultat d'un travail (par rapport à l'executor il est soit <true>failed</true> soit <true>done</true>).<br>
   * Ce résultat est particulier au type de travail et peut être au choix, par exemple: un status (success, failure, cleaned...) ou l'indication d'un chaine qui a
   * pu être produite.<br>
   */
  public static interface IJobTry {

    IJobHandler getJobHandler();

    /**
     * Date de lancement du travail (en millisedondes).<br>
     * Le travail peut ne pas être terminé => voir <code>getFinished()</code>
     */
    long getStarted();

    /**
     * Date de fin du travail (en millisedondes)
     */
    long getFinished();

    /**
     * Status sur la tentative d'execution.
     */
    EJobStatus getTryStatus();

    /**
     * Résultat du travail.<br>
     * La description est généré par l'instance de IJob. Elle peut nul si le travail n'est pas terminé ou s'il s'est terminé en échec et il ne contient des d'un résultat.<br>
     */
    JobResult getResult();

    /**
     * Si le job a foiré (status failed): message d'erreur associé
     */
    String getErrorMessage();

    /**
     * personne ayant démarré le job
     */
    String getLaunchedBy();

    /**
     * Optional members are left out: "by", "result" and "error" when null, "finished" when not
     * positive.
     */
    default void toJson(IJsonSerializer pSerializer) {
      pSerializer.startObject();
      pSerializer.key("started").valNumber(getStarted());
      if (getLaunchedBy() != null)
        pSerializer.key("by").valString(getLaunchedBy());
      pSerializer.key("status").val(getTryStatus());
      if (getFinished() > 0)
        pSerializer.key("finished").valNumber(getFinished());
      if (getResult() != null)
        pSerializer.key("result").val(getResult());
      String vErr = getErrorMessage();
      if (vErr != null)
        pSerializer.key("error").valString(vErr);
      pSerializer.endObject();
    }
  }

  /**
   * Identifiant du travail
   */
  String getJobId();

  IJob getJob();

  /**
   * Options utilisées lors des différentes exécutions
   */
  Map<String, Object> getExecuteOptions();

  /**
   * Date d'enregistrement du travail (en millisedondes)
   */
  long getCreated();

  /**
   * Nom du créateur du travail.
   */
  String getCreatedBy();

  /**
   * La date de mise en file de la dernière tentative (en millisedondes).
   */
  long getLastQueued();

  /**
   * La date de démarrage de la 1ère tentative d'exécution (en millisedondes).
   */
  long getFirstStarted();

  /**
   * La date de fin de l'exécution du travail ou -1 si aucune tentative confirmée.
   */
  long getLastFinished();

  /**
   * Dernière tentative d'exécution
   */
  IJobTry getLastTry();

  EJobStatus getLastJobStatus();

  /**
   * Retourne la date à laquelle ce job est planifié ou -1 si pas planifié
   */
  long getPlanned();

  /**
   * retourne la date qui permet de trier le job
   */
  default long getSortedTime() {
    // The date used for sorting depends on the state: queue date while in the queue, end date once
    // finished, planned date when planned.
    switch (getLastJobStatus()) {
    case waiting:
    case launched:
    case pending:
      return getLastQueued();
    case done:
    case failed:
      return getLastFinished();
    case planned:
      return getPlanned();
    default:
      throw new ScException("Job status unknown: "+getLastJobStatus());
    }
  }

  int getAutoRetries();

  /**
   * @return la liste de toutes les tentatives sur ce travail. L'ordre en croissant du temps, la dernière tentative est donc en fin de liste.<br/>.
   *         Au 1er lancement, il n'y a bien sûr qu'une seule tentative.
   */
  List<IJobTry> getTries();

  void toJson(IJsonSerializer pSerializer, boolean pFull);

  interface IJobHandlerInternal extends IJobHandler {

    String PROPS_uiRulesSgn = "rulesSgn";

    /**
     * Adds the UI rule signatures to the job signature. For example, "sgn" with rules ["a","b"]
     * gives "sgn#a#b", and a null signature gives "#a#b". Without a rulesSgn key, pJobSgn is
     * returned unchanged. The value must be a List of String.
     */
    static String computeFullJobSng(String pJobSgn, Map<String, Object> pJobProps) {
      if (pJobProps != null && pJobProps.containsKey(PROPS_uiRulesSgn)) {
        List<String> vUiRules = (List<String>) pJobProps.get(PROPS_uiRulesSgn);
        StringBuilder vSb = PoolBuffers.popStringBuilder();
        if (pJobSgn != null)
          vSb.append(pJobSgn);
        for (String vRule : vUiRules)
          vSb.append('#').append(vRule);
        return PoolBuffers.getStringAndFreeStringBuilder(vSb);
      } else
        return pJobSgn;
    }

    /**
     * JSON member names, shared with the serialization of tries in toJson.
     */
    public static final String JSONKEY_id = "id";
    public static final String JSONKEY_jobSgn = "jobSgn";
    public static final String JSONKEY_created = "created";
    public static final String JSONKEY_createdBy = "createdBy";
    public static final String JSONKEY_lastQueued = "lastQueued";
    public static final String JSONKEY_lastStatus = "lastStatus";
    public static final String JSONKEY_planned = "planned";
    public static final String JSONKEY_tries = "tries";
    public static final String JSONKEY_started = "started";
    public static final String JSONKEY_by = "by";
    public static final String JSONKEY_status = "status";
    public static final String JSONKEY_finished = "finished";
    public static final String JSONKEY_result = "result";
    public static final String JSONKEY_error = "error";
    public static final String JSONKEY_jobProps = "jobProps";

  }
}

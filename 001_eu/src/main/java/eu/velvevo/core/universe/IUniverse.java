package eu.velvevo.core.universe;

import eu.velvevo.commons.actlog.IActLogType;
import eu.velvevo.commons.actlog.IActLogger;
import eu.velvevo.commons.extpoints.ExtPoints;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserMgrHandler;
import eu.velvevo.commons.util.collections.SecuredBag;
import eu.velvevo.core.agt.IAgtTypeDef;
import eu.velvevo.core.agt.IAgtTypeDefProvider;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.IServiceProvider;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * Interface décrivant un univers. Un univers fournit un "monde" de services qui sont des agents devant fonctionner ensemble.
 * </p>
 * <p>
 * Un univers doit fournir : <br>
 * - Un ensemble de services indépendant (ensemble non connecté, isolé des autres univers).<br>
 * - Un espace de noms.<br>
 * - Une gestion des sessions et leur contexte thread local.<br>
 * - Une gestion des points d'extensions.<br>
 * - Une gestion des droits d'accès.<br>
 * - Une gestion des prefs (invalider une pref sur cet univers ais n'a d'effet que pour lui).<br>
 * - Une gestion des actLogs (invalider un log sur cet univers ais n'a d'effet que pour lui).<br>
 * - la possibilité d'attendre une interruption à distance
 * </p>
 */
public interface IUniverse extends IServiceProvider, IAgtTypeDefProvider, IThreadSession, IActLogger, IUserMgrHandler {

  /**
   * Le buildId utilisé pour identifier l'univers et sa version
   */
  public static final String PREF_buildId = "buildId";

  /**
   * Informations et états d'un univers.
   */
  public enum EUniverseState {
    /**
     * Declaration order follows the lifecycle, and isAlive covers the first two states, so a
     * starting universe already counts as alive.
     */
    starting, running, killing, killed;

    public boolean isAlive() {
      return this == running || this == starting;
    }
  }

  String getUniverseCode();

  EUniverseState getUniverseState();

  /**
   * May be null, so code walking up the universe tree must stop there.
   */
  @Nullable
  IUniverse getParentUniverse();
  
  Map<String,IUniverse> getSiblingUniverses();

  ExtPoints getExtPoints();

  String getPref(String p_prefName, IDialog p_errorOnHRead, Object p_default);

  /**
   * Retourne le IUserMgr à utiliser dans ce contexte. Si le univers courant n'en a pas défini un et si il a un parent, il traverse l'arbre en remontant.
   * 
   * @return le UserMgr courant
   */
  IUserMgr getUserMgr();

  PermissionMgr getPermissionMgr();

  IUser getUser(final String p_userId);

  void checkPermission(IPermission p_permission) throws ScSecurityError;

  /**
   * Returns a boxed Boolean, while checkPermission reports a denial by throwing ScSecurityError.
   */
  Boolean hasPermission(IPermission p_permission);

  IExecFrame getExecFrame(String p_execFrameCode);

  Collection<IExecFrame> getExecFrames();

  IContextualServiceProvider getContextualServiceProvider(final String p_kind);

  /**
   * p_code is expected to be one of the EVENT_ constants of IUnivEventListener, and p_params reach
   * the listeners registered for that code as their own p_params.
   */
  void dispatchUniverseEvent(String p_code, Object p_context, Object... p_params);

  Runnable wrapThreadSession(final Runnable p_run);

  Runnable wrapThreadSession(final Runnable p_run, final String p_account);

  boolean isThreadSessionStarted();

  SecuredBag<IActLogger> getActLoggers();

  void logActivity(IActLogType p_type, Object... p_params);

  /**
   * Permet d'interrompre les services de l'univers.
   * @param p_awaitForKill une classe anonymes processant l'interruption reçue.
   * @return true si ok; false si l'univers est en train de s'arrêter.
   */
  boolean awaitForKill(final IAwaitForKill p_awaitForKill);

  /**
   * Unregisters a handler added through awaitForKill, so it no longer receives the kill request.
   */
  void removeAwaitForKill(final IAwaitForKill p_awaitForKill);

  void killUniverse();

  /**
   * Interface pour les services souhaitant recevoir une demande d'interruption des services de l'univers.
   */
  public interface IAwaitForKill {
    /**
     * The deadline is expressed in p_unit, so the two arguments must always be read together.
     */
    public void awaitForKill(long p_deadline, TimeUnit p_unit);
  }

  /**
   * Vue "interne" à l'univers c'est à dire l'univers à l'intérieur de son bootGroup mais qui ne demande pas d'access "cross" univers.
   */
  public interface IUniverseInternal extends IUniverse {

    void addExecFrame(IExecFrame p_execFrame);

    void addService(IService p_service);

    void addAgentTypeDef(IAgtTypeDef p_agtTypeDef);

    void setUserMgr(IUserMgr p_userMgr);

    /**
     * Listeners are registered per event code, so a listener only receives the codes it was added
     * for.
     */
    void addUniverseEventListener(String p_code, IUnivEventListener p_listener);

    void addThreadSession(IThreadSession p_threadSession);

    /**
     * Appelé quand tous les univers du bootgroup ont été initialisés et lus.<br>
     * Permet à l'univers d'assigner ses sibling universes.<br>
     * Les services de l'univers seront démarrés après.
     */
    void onAllSiblingUniversesLoaded();

  }

}

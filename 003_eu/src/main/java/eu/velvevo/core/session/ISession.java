package eu.velvevo.core.session;

import eu.velvevo.commons.actlog.ActLogType;
import eu.velvevo.commons.actlog.IActLogType;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.lang.IAdaptable;

import java.util.concurrent.Callable;

/**
 * Une session représente ce qui se passe entre le moment où un utilisateur se logue à la plateforme scenari (ou plus généralement au service) et le moment où il
 * se déloggue, ou le moment où le token de sa session expire.<br/>
 * Une session permet d'accéder à
 * <ul>
 * <li>l'agent utilisateur (login et profil) à l'origine de la session
 * <li>les données mises en cache pour cet utilisateur (et que ce service est seul à pouvoir interpréter)
 * <li>des services annexes à la session (notification en temps réel, work planner, etc).
 * </ul>
 */
public interface ISession extends IAdaptable {
  /**
   * Action-log types written when a session is created, closed explicitly, or dropped because its
   * token or session lifetime ran out.
   */
  public static IActLogType ACTLOGTYPE_sessionLogin = new ActLogType("session:login");
  public static IActLogType ACTLOGTYPE_sessionLogout = new ActLogType("session:logout");
  public static IActLogType ACTLOGTYPE_sessionTimeout = new ActLogType("session:timeout");  
    
  /**
   * @return la clé associée à cette session par le {@link ISessionMgr}.<br/>
   * Simple l'utilisateur peut fermer sa session (via un appel à {@link #closeSession()} ou un autre appel usager par exemple),
   * la clé peut être invalidé de par elle même (par exemple ne plus correspondre à une session active) après un certain délai
   * défini par le gestionnaire de sessions.
   */
  String getToken();

  /**
   * Permet d'accéder au profil de l'utilisateur à l'origine de la session.
   * @return - le profil de l'utilisateur à l'origine de la session, {@code null} dans le cas où la session n'est pas (ou plus) authentifiée (car le délai d'inactivité est supéré par exemple).
   */
  IUser getUser();

  /**
   * @return le manager qui gère cette session.
   */
  ISessionMgr getSessionMgr();
  
  /**
   * Records an activity of the given type for this session; the extra properties are passed
   * through to the manager's logger.
   */
  void logActivity(IActLogType pType, Object... pProps);
  
  /**
   * Supprimer cette session.
   */
  void closeSession();
  
  /**
   * Mettre en place un objet associé à cette session. Si un objet était déjà lié à cette session via une clé de même valeur, il est retourné.<br/>
   * Les données sont généralement de cache, propre à cette session (courte durée de vie, un utilisateur se loguant à une nouvelle session devrait vider toutes ses données de caches).
   * @param pKey - Un objet sur lequel il est possible de faire identiquement un {@code ==} et sur lesquel stockerai la donnée lié à cette clé.
   * @param pData - La donnée en question. Si {@code null} et que la donnée existe, elle est supprimé puis retournée.
   * @return l'objet précédemment associé à la clé, ou {@code null}.
   */
  Object setExtraDatas(String pKey, Object pData);

  /**
   * Retourner une donnée précédemment liée à cette session
   * @param pKey - La clé d'accès à cette donnée (voir {@link ISession#setExtraDatas(String, Object)})
   * @return Objet qui était associé à la clé ou {@code null} si aucun ne l'était.
   */
  Object getExtraDatas(String pKey);
  
  /**
   * Faire exécuter l'action contenu dans {@code pRun} au sein du verrou protégeant les {@link #getExtraDatas(String)} et {@link #setExtraDatas(String, Object)}.
   * @param pRun
   * @return le résultat de {@code pRun}.
   */
  <V> V useExtraDatasInLock(Callable<V> pRun);
}

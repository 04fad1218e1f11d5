package eu.velvevo.core.service.scenario

import com.velvevo.src.ISrcNode

/**
 * Present and manage server scenario. An implementation must manage some initial setup and changes after users request/interventions (reconfiguration or partial re-initialization).
 */
interface IScenario {

  /**
   * Retourne une proprité de la config du scenario par sa classe.
   */
  fun <P: Any> getProp(clPropCfg: Class<P>): P?

  /**
   * Retourne le modèle de données pour les interfaces utilisateur
   */
  val uiDatas: Map<String, ISrcNode>

  /**
   * Retourne un moyen de sauvegarder l'état des intervenants entre deux scenarios (persist data shared between several consecutive scenarios, but not between several instance of the server).
   * Usage: la variable n'est pas synchronized, il est nécessaire de gérer soi-même les synchro éventuelles entre threads.
   */
  val persistStates: MutableMap<String, Any>

  /**
   * True si le serveur est en train de démarrer (server start scenario).
   */
  fun isStartingServer(): Boolean { return false }

  /**
   * True si le serveur est en train de se créer au démarrage (first server creation)
   */
  fun isCreatingServer(): Boolean { return false }
}

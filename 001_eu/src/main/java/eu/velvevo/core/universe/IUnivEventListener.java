package eu.velvevo.core.universe;

import java.util.EventListener;

/**
 * Interface d'écouteur d'évènements d'un univers.
 */
@FunctionalInterface
public interface IUnivEventListener extends EventListener {
  
  /**
   * Evènement d'avant l'initialisation et la lecture des liens de tous les services de l'univers. Utile pour interconnecter au moins des services entre eux, et s'il y a adaptation,
   * vérifier qu'adapt ne retourne pas null.
   */
  String EVENT_beforeInitAndLinkServices = "beforeInitAndLinkServices";
  
  /**
   * Evènement d'avant le démarrage de tous les services de l'univers. Par exemple chargement d'une clé de chiffrement en mémoire après ouverture d'un lecteur smartcard, etc.
   */
  String EVENT_beforeStartServices = "beforeStartServices";
  
  /**
   * Evènement d'après le démarrage de tous les services de l'univers. 
   */
  String EVENT_afterStartServices = "afterStartServices";

  /**
   * Evènement daprès le chargement des univers "frères" et avant tout démarrage de services. 
   * C'est le bon moment pour lier et initier les services faisant référence à d'autres univers "frères".
   */
  String EVENT_afterSiblingUniversesInited = "afterSiblingUniversesInited";
  
  /**
   * Evènement de d'avant l'arrêt de tous les services de l'univers. Par exemple créer un fichier de log indiquant que le cluster est en cours d'arrêt pour des maintenances.
   */
  String EVENT_beforeStopServices = "beforeStopServices";
  
  /**
   * Evènement de d'après l'arrêt de tous les services de l'univers.
   */
  String EVENT_afterStopServices = "afterStopServices";
  
 /**
  * Exécuté par l'univers si un listeners a été ajouté sur cet évènement.
  * @param p_eventCode Une constante définie dans {@link IUnivEventListener}.
  * @param p_eventContext Un contexte permettant d'avoir des informations supplémentaires sur l'évènement.
  * @param p_universe L'univers sur lequel l'évènement a été déclenché.
  * @param p_params Objet supplémentaire passé par le code déclenchant l'évènement, propre à la constante qui a été déclenchée.
  */
  void onUniverseEvent(String p_eventCode, Object p_eventContext, IUniverse p_universe, Object... p_params);

}

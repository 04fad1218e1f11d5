package eu.velvevo.wsp.lifecycle;

import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.wsp.item.IWspSrc;

/**
 * Une transition n'est pas portée par un item, elle est attachée au lifeCycle (au niveau du lifeCycle, les déclarations
 * sont stockées dans une Map par code de transition).
 * <p>
 * Du coup, la transition ne peut pas faire état de l'item sur lequel elle s'applique directement.<br>
 * Donc fonctionnement par modèle d'utilisation via les méthodes "match".
 */
public interface ILcTransition {
  /**
   * Key of the transition in the lifecycle map, so a second transition with the same code replaces
   * the first. cloneAndInitTransition must bind its copy to the new holder. When
   * overrideTransition returns pOverided itself, the existing transition is kept as is.
   */
  String getCodeTransition();

  /**
   * Vérifie si la transition peut être appliquée à l'item
   */
  boolean matchPreconditions(IWspSrc pItem, IDialog pCurrDlg);

  /**
   * Si la transition est déclarée comme déclenchée par cet événement, on vérifie ensuite ses matchPreconditions.
   *
   * @param pEvent l'identifiant de l'événement qui vient de se produire au niveau de l'item
   * @return si la transition est déclenchée par cet événement
   */
  boolean matchTriggerEvent(String pEvent);

  /**
   * Exécute la transition sur l'item
   */
  void executeTransition(IWspSrc pItem, IDialog pCurrDlg);

  boolean isTriggerOnUpdate();

  boolean isTriggerOnScheduler();

  /**
   * Est-ce que la transition peut fournir un état virtuel (cf. getVirtualState) ?
   */
  boolean isTriggerOnVirtualState();

  /**
   * Si isTriggerOnVirtualState est "true", retourne l'état virtuel de l'item, ou null si aucun
   */
  String getVirtualState(IWspSrc pItem);

  /** Duplication de la transition sur le holder */
  ILcTransition cloneAndInitTransition(ILifeCycle pNewTransitionHolder);

  /** Override de la transition surchargée, pour le nouveau holder (surcharge de configuration) */
  ILcTransition overrideTransition(ILcTransition pOverided, ILifeCycle pNewTransitionHolder);

  /** Initialise et lie la transition au holder */
  void initAndLink(ILifeCycle pTransitionHolder);

  /**
   * Called inside the lifeCycle element written by LifeCycleBase.writeXml, before any state, and
   * must be a tag the loader can read back.
   */
  void writeXml(IXmlWriter pWriter) throws Exception;

}

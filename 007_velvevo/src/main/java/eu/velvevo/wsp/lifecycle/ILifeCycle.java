package eu.velvevo.wsp.lifecycle;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.wsp.item.IWspSrc;

public interface ILifeCycle {
  String TRIGGER_ON_UPDATE = "triggerOnUpdate";
  String TRIGGER_ON_SCHEDULER = "triggerOnScheduler";

  LcState getState(String pCodeState);

  /**
   * In LifeCycleBase this falls back to the state coded "?", and returns null if that state is not
   * declared either.
   */
  LcState getStateOrUnknwn(String pCodeState);


  /**
   * Etat par défaut de l'item : l'état "virtuel" fourni par une transition, sinon l'état par défaut
   */
  String getDefaultState(IWspSrc pItem);

  /**
   * Cherche une transition par code
   *
   * @return null si il n'existe pas de transition par ce code ou si ses préconditions ne sont pas remplies
   */
  ILcTransition getTransition(IWspSrc pItem, String pCodeTransition, IDialog pCurrDlg);

  /**
   * Cherche une transition par événement
   *
   * @return null si aucune transition déclenchée par cet événement ne remplit ses préconditions
   */
  ILcTransition getTransitionOnEvent(String pEvent, IWspSrc pItem, IDialog pCurrDlg);

  /**
   * Stored by code, so a duplicate code replaces the earlier transition.
   */
  void addTransition(ILcTransition pTransition);

  /**
   * Stored by code, so a duplicate code replaces the earlier state.
   */
  void addState(LcState pState);

}

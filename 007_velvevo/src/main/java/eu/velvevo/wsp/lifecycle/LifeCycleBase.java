/*
 * Holds a lifecycle's states and transitions in maps keyed by their codes, filled through addState
 * and addTransition. Lookups return a state directly or fall back to the "?" state, and find a
 * transition by code or by trigger event, keeping it only if its preconditions accept the item.
 * overrideLifeCycle merges this lifecycle's declarations into another one, and clone copies it
 * with every transition cloned and rebound to the copy. writeXml serializes transitions then
 * states inside a lifeCycle element.
 */
package eu.velvevo.wsp.lifecycle;

import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.wsp.item.IWspSrc;

import java.util.HashMap;
import java.util.Map;

public abstract class LifeCycleBase implements ILifeCycle, Cloneable {
  /**
   * Keyed by state code; adding a state with an existing code replaces the earlier one.
   */
  protected Map<String, LcState> fStates = new HashMap<>();
  /**
   * Keyed by transition code; the last transition added under a given code wins.
   */
  protected Map<String, ILcTransition> fTransitions = new HashMap<>();

  @Override
  public LcState getState(String pCodeState) {
    return fStates.get(pCodeState);
  }

  @Override
  public LcState getStateOrUnknwn(String pCodeState) {
    // For a code with no declared state the "?" state is returned, or null if no "?" state was
    // added either.
    LcState vSt = fStates.get(pCodeState);
    if (vSt == null) vSt = fStates.get(LcState.STATE_UNKNOWN);
    return vSt;
  }

  @Override
  public String getDefaultState(IWspSrc pSrc) {
    // Returns the first non-null virtual state in HashMap iteration order, which is not
    // declaration order.
    for (ILcTransition vTransition : fTransitions.values()) {
      if (vTransition.isTriggerOnVirtualState()) {
        String vSt = vTransition.getVirtualState(pSrc);
        if (vSt != null) return vSt;
      }
    }
    return LcState.STATE_DEFAULT;
  }

  public void writeXml(IXmlWriter pWriter) throws Exception {
    pWriter.writeStartTag("lifeCycle");
    pWriter.writeEndOpenTag();
    {
      for (ILcTransition vTransition : fTransitions.values()) {
        vTransition.writeXml(pWriter);
      }
      for (LcState vState : fStates.values()) {
        vState.writeXml(pWriter);
      }
    }
    pWriter.writeCloseTag("lifeCycle");
  }

  @Override
  public ILcTransition getTransition(IWspSrc pItemNode, String pCodeTransition, IDialog pCurrDlg) {
    // Exceptions from matchPreconditions are rethrown through TunneledException.wrap.
    try {
      ILcTransition vTransition = fTransitions.get(pCodeTransition);
      if (vTransition == null) return null;
      // Vérifier que les préconditions sont respectées
      return vTransition.matchPreconditions(pItemNode, pCurrDlg) ? vTransition : null;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public ILcTransition getTransitionOnEvent(String pEvent, IWspSrc pItemNode, IDialog pCurrDlg) {
    // Returns the first transition in map iteration order whose event and preconditions both
    // match, or null.
    for (ILcTransition vTransition : fTransitions.values()) {
      if (vTransition.matchTriggerEvent(pEvent) && vTransition.matchPreconditions(pItemNode, pCurrDlg)) {
        return vTransition;
      }
    }
    return null;
  }

  @Override
  public void addTransition(ILcTransition pTransition) {
    fTransitions.put(pTransition.getCodeTransition(), pTransition);
  }

  @Override
  public void addState(LcState pState) {
    fStates.put(pState.getCodeState(), pState);
  }

  public void overrideLifeCycle(LifeCycleBase pLc) {
    // Les états / transitions du lc en cours surchargent ceux du lc receveur...
    // Mais si le lc receveur n'a pas l'état / la transition en question, on l'ajoute simplement...
    if (fStates.size() > 0) {
      // The receiver's maps are replaced by copies before being changed, so the map objects it
      // held before, which a shallow clone may share, are left untouched; same-coded states from
      // this lifecycle replace the receiver's.
      pLc.fStates = new HashMap<>(pLc.fStates);
      pLc.fStates.putAll(fStates);
    }
    if (fTransitions.size() > 0) {
      pLc.fTransitions = new HashMap<>(pLc.fTransitions);
      // On parcourt la liste des transitions actuelles.
      for (Map.Entry<String, ILcTransition> vEntry : fTransitions.entrySet()) {
        ILcTransition vTargetTransition = pLc.fTransitions.get(vEntry.getKey());
        if (vTargetTransition == null) {
          // Si la transition d'accueil n'est pas présente, la cloner / l'initialiser
          pLc.addTransition(vEntry.getValue().cloneAndInitTransition(pLc));
        } else {
          ILcTransition vNewTransition = vEntry.getValue().overrideTransition(vTargetTransition, pLc);
          // Only re-registers when overrideTransition returned a different object; when it returns
          // the target itself, the existing entry stays.
          if (vNewTransition != vTargetTransition) {
            pLc.addTransition(vNewTransition);
          }
        }
      }
    }
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Object.clone copies field references, so fStates stays shared with the original while
    // fTransitions is rebuilt below.
    LifeCycleBase vClone = (LifeCycleBase) super.clone();
    // Cloner les transitions attachées
    Map<String, ILcTransition> vNewTransitions = new HashMap<>(fTransitions.size());
    for (Map.Entry<String, ILcTransition> vEntry : fTransitions.entrySet()) {
      vNewTransitions.put(vEntry.getKey(), vEntry.getValue().cloneAndInitTransition(vClone));
    }
    vClone.fTransitions = vNewTransitions;
    return vClone;
  }
}

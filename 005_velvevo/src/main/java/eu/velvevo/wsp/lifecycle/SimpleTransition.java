/*
 * Models a lifecycle transition that moves a workspace item to one target state, optionally
 * limited to certain item types and source states. A template is bound to a lifecycle by
 * initAndLink, cloneAndInitTransition or overrideTransition, which set the fLifeCycle that state
 * lookups need. matchPreconditions decides whether the transition applies to an item.
 * executeTransition runs the pre-actions, then updates the task act stage and lifecycle state
 * inside a field-update batch, then runs the post-actions. During each action loop the dialog
 * variables "lcTransition" and "itemSrcNode" are shared with the actions.
 */
package eu.velvevo.wsp.lifecycle;

import com.velvevo.m.bdp.module.xul.HModuleXul;
import com.velvevo.src.act.IAct;
import com.velvevo.src.feature.fields.IFieldsUpdaterAspect;
import com.velvevo.src.feature.lifecycle.ILifeCycleAspect;
import com.velvevo.src.feature.lifecycle.SrcFeatureLifeCycle;
import com.velvevo.src.feature.tasks.ISrcTask;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.dialog.DialogFake;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.objecttype.IItemType;

import java.util.ArrayList;
import java.util.List;

public class SimpleTransition implements ILcTransition, Cloneable {

  protected String fCode;
  protected String fTargetState;
  protected ILifeCycle fLifeCycle;
  /**
   * Null means no source-state restriction; an entry "?" matches items whose current state the
   * lifecycle does not define.
   */
  protected List<String> fRestrictStates;
  /**
   * Null means any item type; otherwise entries are compared with the model code of the item
   * type's "system.xul" module.
   */
  protected List<String> fRestrictTypes;
  protected List<ILcAction> fPreActions;
  /**
   * When true, a pre-action returning false aborts the transition with an exception; when false,
   * the remaining pre-actions are skipped and the state change still happens.
   */
  protected boolean fFailedIfPreactionStop;
  protected List<ILcAction> fPostActions;
  /**
   * Also reported by isTriggerOnVirtualState, not only by isTriggerOnUpdate.
   */
  protected boolean fTriggerOnUpdate;
  protected boolean fTriggerOnScheduler;

  /**
   * Restrictions, actions, triggers and fLifeCycle start unset; fLifeCycle must be bound before a
   * state restriction or a task's act stage is looked up.
   */
  public SimpleTransition(String pCode, String pTargetState, boolean pFailedIfPreactionStop) {
    fCode = pCode;
    fTargetState = pTargetState;
    fFailedIfPreactionStop = pFailedIfPreactionStop;
  }

  @Override
  public String getCodeTransition() {
    return fCode;
  }

  @Override
  public boolean matchPreconditions(IWspSrc pItem, IDialog pDialog) {
    try {
      if (fRestrictTypes != null) {
        IItemType vItemType = pItem.getAspect(IWspSrc.ITEMTYPE_ASPECT_TYPE);
        if (vItemType == null)
          return false;
        HModuleXul vModule = (HModuleXul) vItemType.getModule("system.xul");
        if (vModule == null)
          return false;
        String vCode = vModule.hGetModel(null);
        if (!this.fRestrictTypes.contains(vCode))
          return false;
      }
      String vState = SrcFeatureLifeCycle.getLcState(pItem);
      if (vState == null)
        return false;

      if (this.fRestrictStates != null) {
        if (this.fLifeCycle.getState(vState) == null)
          vState = "?"; // Etat inconnu du cycle de vie
        if (!this.fRestrictStates.contains(vState))
          return false;
      }
      // An item already in the target state never matches, so the transition is not re-applied to
      // it.
      if (!vState.equals(this.fTargetState))
        return true;
      return false;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public boolean matchTriggerEvent(String pKeyEvent) {
    // Only the scheduler key is recognised here; "triggerOnUpdate" never matches, even when
    // fTriggerOnUpdate is set.
    if (this.fTriggerOnScheduler) {
      if (pKeyEvent.equals("triggerOnScheduler"))
        return true;
    }
    return false;
  }

  @Override
  public void executeTransition(IWspSrc pItem, IDialog pDialog) {
    IFieldsUpdaterAspect vUpdater = pItem.getAspect(IFieldsUpdaterAspect.TYPE);
    // Dropping the updater means this method neither starts, ends nor cancels a batch that another
    // caller owns.
    if (vUpdater != null) { // Des mises à jour sont déjà en cours : on ne les gère pas ici
      if (vUpdater.isUpdatesPending())
        vUpdater = null;
    }
    if (this.fPreActions != null) {
      // A fake dialog is created only when there are actions to run.
      if (pDialog == null) {
        pDialog = DialogFake.newDialog(pItem.getWorkspace().hGetRepository().getUniverse(), null);
      }
      // Actions read the transition and the item from these variables; they are cleared after the
      // loop so they do not linger in a caller's dialog.
      pDialog.setVar("lcTransition", this);
      pDialog.setVar("itemSrcNode", pItem);
      for (ILcAction vAction : this.fPreActions) {
        if (!vAction.execAction(pDialog)) {
          if (this.fFailedIfPreactionStop) {
            throw LogMgr.newException("Preaction failed for : " + pItem.getSrcUri());
          } else {
            break; // On arrête les préactions sans bloquer la transition
          }
        }
      }
      pDialog.setVar("lcTransition", null);
      pDialog.setVar("itemSrcNode", null);
    }
    // Any failure during the state change cancels the field-update batch, if this method started
    // one, and is rethrown with the transition code and item URI added.
    try {
      if (vUpdater != null) {
        vUpdater.startUpdateFields();
      }
      // On regarde si il y a une tache sur l'item.
      ISrcTask vTask = pItem.getAspect(ISrcTask.TYPE);
      // S'il y en a une, on modifie sont état Act/stage en fonction de l'état cible
      if (vTask != null) {
        // The target state's act stage is copied onto the item's task; "completed" also stamps the
        // completion time and the current thread user's account.
        LcState vSt = this.fLifeCycle.getState(this.fTargetState);
        if (vSt != null && vSt.getActStage() != null) {
          if (vSt.getActStage() == IAct.ActStage.completed) {
            vTask.setActStage(IAct.ActStage.completed);
            vTask.setCompletedDt(System.currentTimeMillis());
            vTask.setCompletedBy(ThreadUser.getUser().getAccount());
          } else
            vTask.setActStage(vSt.getActStage());
        }
      }
      ILifeCycleAspect vLcAspect = pItem.getAspect(ILifeCycleAspect.TYPE);
      vLcAspect.updateLc(this.fTargetState, System.currentTimeMillis(), ThreadUser.getUser().getAccount());
      if (vUpdater != null)
        vUpdater.endUpdateFields();
    } catch (Exception e) {
      if (vUpdater != null)
        vUpdater.cancelUpdateFields();
      throw TunneledException.wrap(LogMgr.addMessage(e, "ExecuteTransition '" + this.fCode + "' failed for : " + pItem.getSrcUri()));
    }
    // Post-actions run only after a successful state change; a false result stops the remaining
    // ones but never fails the transition.
    if (this.fPostActions != null) {
      if (pDialog == null) {
        pDialog = DialogFake.newDialog(pItem.getWorkspace().hGetRepository().getUniverse(), null);
      }
      pDialog.setVar("lcTransition", this);
      pDialog.setVar("itemSrcNode", pItem);
      for (ILcAction vAction : this.fPostActions) {
        if (!vAction.execAction(pDialog))
          break;
      }
      pDialog.setVar("lcTransition", null);
      pDialog.setVar("itemSrcNode", null);
    }
  }

  @Override
  public ILcTransition cloneAndInitTransition(ILifeCycle pLifeCycle) {
    try {
      SimpleTransition vClone = (SimpleTransition) clone();
      vClone.fLifeCycle = pLifeCycle;
      if (this.fRestrictStates != null)
        vClone.fRestrictStates = new ArrayList<>(this.fRestrictStates);
      if (this.fRestrictTypes != null)
        vClone.fRestrictTypes = new ArrayList<>(this.fRestrictTypes);
      if (this.fPreActions != null)
        vClone.fPreActions = new ArrayList<>(this.fPreActions);
      if (this.fPostActions != null)
        vClone.fPostActions = new ArrayList<>(this.fPostActions);
      return vClone;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public ILcTransition overrideTransition(ILcTransition pTransition, ILifeCycle pLifeCycle) {
    if (pTransition instanceof SimpleTransition) {
      SimpleTransition vTransition = ((SimpleTransition) pTransition);
      if (this.fRestrictStates != null)
        vTransition.addRestrictStates(this.fRestrictStates);
      if (this.fRestrictTypes != null)
        vTransition.addRestrictTypes(this.fRestrictTypes);
      if (this.fPreActions != null)
        vTransition.addPreActions(this.fPreActions);
      if (this.fPostActions != null)
        vTransition.addPostActions(this.fPostActions);
      return vTransition;
    } else
      return cloneAndInitTransition(pLifeCycle);
  }

  @Override
  public boolean isTriggerOnUpdate() {
    return this.fTriggerOnUpdate;
  }

  @Override
  public boolean isTriggerOnScheduler() {
    return this.fTriggerOnScheduler;
  }

  @Override
  public boolean isTriggerOnVirtualState() {
    return this.fTriggerOnUpdate;
  }

  @Override
  public String getVirtualState(IWspSrc pItem) {
    if (this.fRestrictTypes != null) {
      IItemType vItemType = pItem.getAspect(IWspSrc.ITEMTYPE_ASPECT_TYPE);
      if (vItemType == null) {
        return null;
      }
      HModuleXul vModule = (HModuleXul) vItemType.getModule("system.xul");
      if (vModule == null) {
        return null;
      }
      String vCode = vModule.hGetModel(null);
      if (!this.fRestrictTypes.contains(vCode)) {
        return null;
      }
    }
    return this.fTargetState;
  }

  /*******************************************************************************************************
   *********************************** CHARGEMENT DE LA DEFINTION ****************************************
   ******************************************************************************************************/
  @Override
  public void initAndLink(ILifeCycle pLifeCycle) {
    this.fLifeCycle = pLifeCycle;
  }

  @Override
  public void writeXml(IXmlWriter pWriter) throws Exception {
    // Restrictions are written as child elements and each set trigger as a triggerOnEvent element,
    // matching the keys that addTriggerOnEvent reads.
    pWriter.writeStartTag("simpleTransition");
    pWriter.writeAttribute("code", this.fCode);
    pWriter.writeAttribute("targetState", this.fTargetState);
    pWriter.writeEndOpenTag();
    if (this.fRestrictStates != null) {
      for (String vState : this.fRestrictStates) {
        pWriter.writeStartTag("restrictFromState");
        pWriter.writeAttribute("refState", vState);
        pWriter.writeEndEmptyTag();
      }
    }
    if (this.fRestrictTypes != null) {
      for (String vType : this.fRestrictTypes) {
        pWriter.writeStartTag("restrictType");
        pWriter.writeAttribute("code", vType);
        pWriter.writeEndEmptyTag();
      }
    }
    if (this.fTriggerOnUpdate) {
      pWriter.writeStartTag("triggerOnEvent");
      pWriter.writeAttribute("keyEvent", "triggerOnUpdate");
      pWriter.writeEndEmptyTag();
    }
    if (this.fTriggerOnScheduler) {
      pWriter.writeStartTag("triggerOnEvent");
      pWriter.writeAttribute("keyEvent", "triggerOnScheduler");
      pWriter.writeEndEmptyTag();
    }
    if (this.fPostActions != null || this.fPreActions != null)
      throw new ScException("Not implemented");
    pWriter.writeCloseTag("simpleTransition");
  }

  protected void addRestrictState(String pState) {
    if (this.fRestrictStates == null)
      this.fRestrictStates = new ArrayList<>();
    this.fRestrictStates.add(pState);
  }

  protected void addRestrictStates(List<String> pStates) {
    if (this.fRestrictStates == null)
      this.fRestrictStates = new ArrayList<>();
    this.fRestrictStates.addAll(pStates);
  }

  protected void addRestrictType(String pItemType) {
    if (this.fRestrictTypes == null)
      this.fRestrictTypes = new ArrayList<>();
    this.fRestrictTypes.add(pItemType);
  }

  protected void addRestrictTypes(List<String> pItemTypes) {
    if (this.fRestrictTypes == null)
      this.fRestrictTypes = new ArrayList<>();
    this.fRestrictTypes.addAll(pItemTypes);
  }

  protected void addPreAction(ILcAction pAction) {
    if (this.fPreActions == null)
      this.fPreActions = new ArrayList<>(3);
    this.fPreActions.add(pAction);
  }

  protected void addPreActions(List<ILcAction> pActions) {
    if (this.fPreActions == null)
      this.fPreActions = new ArrayList<>(pActions.size());
    this.fPreActions.addAll(pActions);
  }

  protected void addPostAction(ILcAction pAction) {
    if (this.fPostActions == null)
      this.fPostActions = new ArrayList<>(3);
    this.fPostActions.add(pAction);
  }

  protected void addPostActions(List<ILcAction> pActions) {
    if (this.fPostActions == null)
      this.fPostActions = new ArrayList<>(pActions.size());
    this.fPostActions.addAll(pActions);
  }

  /**
   * Null, empty and unrecognised keys are ignored; flags are only ever set, never cleared.
   */
  protected void addTriggerOnEvent(String pKeyEvent) {
    if ((pKeyEvent == null) || (pKeyEvent.length() == 0)) {
      return;
    }
    if (pKeyEvent.equals("triggerOnUpdate"))
      this.fTriggerOnUpdate = true;
    if (pKeyEvent.equals("triggerOnScheduler"))
      this.fTriggerOnScheduler = true;
  }

  @Override
  protected Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

}

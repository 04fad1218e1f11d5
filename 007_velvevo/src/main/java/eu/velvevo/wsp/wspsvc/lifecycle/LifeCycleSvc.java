/*
 * Workspace life cycle that also acts as a roles hook and an update hook. initLifeCycle links
 * every transition to this life cycle, and registers this object as IUserRolesHook only when some
 * state declares right variations, and as IUpdateItemHook only when some transition triggers on
 * update. overrideRoles lets the node's current state adjust its role set, and onBeforeUpdateItem
 * runs each update-triggered transition whose preconditions match. Task nodes are left out of all
 * three paths: no role override, no automatic transition and no default state.
 */
package eu.velvevo.wsp.wspsvc.lifecycle;

import com.velvevo.m.bdp.context.ContextWsp;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.aspect.ISrcAspectable;
import com.velvevo.src.feature.lifecycle.SrcFeatureLifeCycle;
import com.velvevo.src.feature.roles.IUserRolesHook;
import com.velvevo.src.feature.tasks.ISrcTask;

import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.lifecycle.ILcTransition;
import eu.velvevo.wsp.lifecycle.LcState;
import eu.velvevo.wsp.lifecycle.LifeCycleBase;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.hooks.IUpdateItemHook;

/**
 * Life cycle pour le type, peut être surclassé au niveau instance.
 * 
 */
public class LifeCycleSvc extends LifeCycleBase implements IUserRolesHook, IUpdateItemHook {

  /**
   * Configure les hooks si ce service est effectivement déclaré.
   */
  public void initLifeCycle(IHWorkspace.IWorkspaceInternal pWsp) {
    // One state with right variations is enough to need the roles hook, so the scan stops at the
    // first one.
    boolean vAddUserRoleHook = false;
    for (LcState vSt : fStates.values()) {
      if (vSt.getRightVariations() != null) {
        vAddUserRoleHook = true;
        break;
      }
    }
    if (vAddUserRoleHook)
      pWsp.registerHook(IUserRolesHook.class, this);
    // On va linker les transitions avec les states.
    boolean vAddUpdateItemHook = false;
    // Every transition is linked here, even when no hook is registered, so transitions must not be
    // run before initLifeCycle.
    for (ILcTransition vTransition : fTransitions.values()) {
      vTransition.initAndLink(this);
      if (vTransition.isTriggerOnUpdate())
        vAddUpdateItemHook = true;

    }
    if (vAddUpdateItemHook)
      pWsp.registerHook(IUpdateItemHook.class, this);

  }

  @Override
  public void overrideRoles(ISrcAspectable pNode, RolesSet pSetToUpdate) {
    // Pas sur les tasks.
    if (pNode.getAspect(ISrcTask.TYPE) != null)
      return;
    // The cast assumes every non-task node reaching this hook is content.
    ISrcContent vContent = (ISrcContent) pNode;
    String vState = SrcFeatureLifeCycle.getLcState(vContent);
    if (vState == null)
      return;
    LcState vSt = (LcState) getStateOrUnknwn(vState);
    // A null state object leaves the role set unchanged.
    if (vSt == null)
      return;
    vSt.overrideRoles(vContent, pSetToUpdate);
  }

  @Override
  public void onBeforeUpdateItem(IItem pItem, UpdateOrigin pOrigin) {
    // Only content updates can trigger transitions; every other update origin returns at once.
    if (pOrigin != UpdateOrigin.contentUpdate)
      return;
    // Pas de test sur les tasks.
    if (pItem.getSrcNode().getAspect(ISrcTask.TYPE) != null)
      return;
    for (ILcTransition vTransition : fTransitions.values()) {
      // Each matching transition runs in map order, so one update can fire several transitions; no
      // dialog is passed.
      if (vTransition.isTriggerOnUpdate() && vTransition.matchPreconditions(pItem.getSrcNode(), null)) {
        IRepository vRepos = pItem.getWorkspace().hGetRepository();
        try {
          // The repository's client id is forced to the current thread's client for the
          // transition, and reset to null in finally even if the transition throws.
          vRepos.forceClientId(ContextWsp.getThreadClientInt());
          vTransition.executeTransition(pItem.getSrcNode(), null);
        } finally {
          vRepos.forceClientId(null);
        }
      }
    }

  }

  @Override
  public String getDefaultState(IWspSrc pSrc) {
    // Tasks get no default life-cycle state; other nodes use the base rule.
    if (pSrc.getAspect(ISrcTask.TYPE) != null)
      return null;
    else
      return super.getDefaultState(pSrc);
  }
}

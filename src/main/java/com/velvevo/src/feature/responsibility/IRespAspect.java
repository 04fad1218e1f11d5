package com.velvevo.src.feature.responsibility;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import java.util.Collection;

/**
 * Aspect of the nodes that have users involved, with responsibilities.
 */
public interface IRespAspect {

  ISrcAspectDef<IRespAspect> TYPE = new SrcAspectDef<>("resp", false);

  /**
   * All the users involved in the node, in an order that getUsersForResp keeps.
   */
  Collection<IInvolvedUser> getInvolvedUsers();

  /**
   * The user pAccount, null when he is not involved.
   */
  IInvolvedUser getInvolvedUser(String pAccount);
}

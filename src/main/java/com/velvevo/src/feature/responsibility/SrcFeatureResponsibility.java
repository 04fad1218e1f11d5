package com.velvevo.src.feature.responsibility;

import com.velvevo.src.ISrcNode;

import java.util.ArrayList;
import java.util.List;

/**
 * The users involved in the nodes (see {@link IRespAspect}).
 */
public class SrcFeatureResponsibility {

  /**
   * Accounts of the users that have the responsibility pResp on pNode (in the order of the node);
   * empty when it has no involved users.
   */
  public static List<String> getUsersForResp(ISrcNode pNode, String pResp) {
    List<String> vResult = new ArrayList<>();
    IRespAspect vAspect = pNode.getAspect(IRespAspect.TYPE);
    // Without the aspect the node has no involved users, and an empty list is returned, never
    // null.
    if (vAspect != null) {
      for (IInvolvedUser vUser : vAspect.getInvolvedUsers()) {
        for (String vResp : vUser.getUserResponsibilities()) {
          if (vResp.equals(pResp)) {
            vResult.add(vUser.getInvolvedAccount());
            // One match is enough, so a user whose codes list pResp twice is added only once.
            break;
          }
        }
      }
    }
    return vResult;
  }
}

/*
 * Models one lifecycle state: a code, an optional act stage, and an ordered list of role
 * variations that adjust a user's RolesSet while an item is in this state. Each variation adds or
 * removes one role, but only when all of its conditions pass; a condition tests either the role
 * set being updated or the current thread user's responsibilities on the node. Variations run in
 * declaration order on the same set, so a role-based condition sees changes made by earlier
 * variations. writeXml emits the same tags and attributes that LifeCycleLoader reads to build
 * these objects.
 */
package eu.velvevo.wsp.lifecycle;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.act.IAct;
import com.velvevo.src.feature.responsibility.IInvolvedUser;
import com.velvevo.src.feature.responsibility.IRespAspect;

import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.collections.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Un état. Il peut porter des variations de rôles
 */
public class LcState {

  /**
   * One addRole/removeRole entry; its conditions are combined with AND, and fConditons stays null
   * until the first condition is added.
   */
  public static class RoleVariation {
    protected boolean fAdd;
    protected String fRole;
    protected List<ILcCondition> fConditons;

    public RoleVariation(String pRole, boolean pAdd) {
      fRole = pRole;
      fAdd = pAdd;
    }

    /**
     * Stops at the first failing condition and leaves the set untouched; e.g. addRole "editor"
     * with ifUserHasRole "author" turns {author} into {author, editor} but leaves {} as it is.
     */
    public void overrideRoles(ISrcContent pNode, RolesSet pSetToUpdate) {
      if (fConditons != null) {
        for (ILcCondition vCond : fConditons) {
          if (!vCond.check(pNode, pSetToUpdate)) return;
        }
      }
      if (fAdd) {
        pSetToUpdate.add(fRole);
      } else {
        pSetToUpdate.remove(fRole);
      }
    }

    public void addCondition(ILcCondition pCondition) {
      if (fConditons == null) {
        fConditons = new ArrayList<>();
      }
      fConditons.add(pCondition);
    }

    /**
     * Writes an empty tag when there are no conditions, otherwise an open tag, each condition as a
     * child, then the closing tag.
     */
    public void write(IXmlWriter pWriter) throws Exception {
      pWriter.writeStartTag(fAdd ? "addRole" : "removeRole");
      pWriter.writeAttribute("role", fRole);
      if (fConditons != null) {
        pWriter.writeEndOpenTag();
        for (ILcCondition vCondition : fConditons) {
          vCondition.write(pWriter);
        }
        pWriter.writeCloseTag(fAdd ? "addRole" : "removeRole");
      } else {
        pWriter.writeEndEmptyTag();
      }
    }
  }

  /**
   * Tests the role set passed to check, not a fixed user profile, so it reflects roles already
   * added or removed by earlier variations.
   */
  public static class IfRoleCond implements ILcCondition {
    /** Est-ce qu'on passe si le rôle est présent dans la liste des rôles utilisateur */
    protected boolean fIfPresent;
    protected String fRole;

    public IfRoleCond(String pRole, boolean pIfPresent) {
      fRole = pRole;
      fIfPresent = pIfPresent;
    }

    @Override
    public boolean check(ISrcContent pNode, RolesSet pSetToUpdate) {
      // Passes when presence matches fIfPresent: role present with fIfPresent true, or role absent
      // with fIfPresent false.
      return pSetToUpdate.contains(fRole) ? fIfPresent : !fIfPresent;
    }

    @Override
    public void write(IXmlWriter pWriter) throws Exception {
      pWriter.writeStartTag(fIfPresent ? "ifUserHasRole" : "ifUserHasNotRole");
      pWriter.writeAttribute("role", fRole);
      pWriter.writeEndEmptyTag();
    }
  }

  /**
   * Looks up the thread's current user among the involved users of the node's responsibility
   * aspect and checks whether fRole is one of that user's responsibilities.
   */
  public static class IfRespCond implements ILcCondition {
    /** Est-ce qu'on passe si la personne a la responsabilité fRole */
    protected boolean fIfPresent;
    protected String fRole;

    public IfRespCond(String pResp, boolean pIfPresent) {
      fRole = pResp;
      fIfPresent = pIfPresent;
    }

    @Override
    public boolean check(ISrcContent pNode, RolesSet pSetToUpdate) {
      // Stays false when the node has no responsibility aspect, no user is bound to the thread, or
      // the user is not involved, so the "has not" form passes in all those cases.
      boolean vHasResp = false;
      IRespAspect vResps = pNode.getAspect(IRespAspect.TYPE);
      if (vResps != null) {
        // On récupère l'utilisateur qui est dans le thread courant
        IUser vUser = ThreadUser.getUser();
        if (vUser != null) {
          IInvolvedUser vInvolvedUser = vResps.getInvolvedUser(vUser.getAccount());
          if (vInvolvedUser != null) {
            vHasResp = ArrayUtils.indexOf(vInvolvedUser.getUserResponsibilities(), fRole) >= 0;
          }
        }
      }
      return vHasResp == fIfPresent;
    }

    @Override
    public void write(IXmlWriter pWriter) throws Exception {
      pWriter.writeStartTag(fIfPresent ? "ifUserHasResponsibility" : "ifUserHasNotResponsibility");
      pWriter.writeAttribute("resp", fRole);
      pWriter.writeEndEmptyTag();
    }
  }

  /**
   * STATE_DEFAULT is what LifeCycleBase.getDefaultState returns when no transition supplies a
   * virtual state; STATE_UNKNOWN is the fallback key used by getStateOrUnknwn.
   */
  public static final String STATE_DEFAULT = "";
  public static final String STATE_UNKNOWN = "?";

  protected String fCode;
  /**
   * Null until addRoleVariation is first called, so getRightVariations can return null.
   */
  protected List<RoleVariation> fRightVariations;
  protected IAct.ActStage fActStage;

  public LcState(String pCodeState, String pActstage) {
    fCode = pCodeState;
    // A null or empty actStage leaves fActStage null; any other value must be an exact ActStage
    // constant name, otherwise Enum.valueOf throws IllegalArgumentException.
    if (pActstage != null && pActstage.length() > 0) {
      fActStage = IAct.ActStage.valueOf(pActstage);
    }
  }

  public String getCodeState() {
    return fCode;
  }

  public IAct.ActStage getActStage() {
    return fActStage;
  }

  public List<RoleVariation> getRightVariations() {
    return fRightVariations;
  }

  /**
   * Applies every variation in order to the same set; with no variations the set is returned
   * unchanged.
   */
  public void overrideRoles(ISrcContent pNode, RolesSet pSetToUpdate) {
    if (fRightVariations != null) {
      for (RoleVariation vVariation : fRightVariations) {
        vVariation.overrideRoles(pNode, pSetToUpdate);
      }
    }
  }

  public void writeXml(IXmlWriter pWriter) throws Exception {
    pWriter.writeStartTag("state");
    pWriter.writeAttribute("code", fCode);
    // The attribute is omitted when there is no act stage, matching the constructor's handling of
    // a missing actStage.
    if (fActStage != null) pWriter.writeAttribute("actStage", fActStage.name());
    if (fRightVariations != null) {
      pWriter.writeEndOpenTag();
      for (RoleVariation vRoleVariation : fRightVariations) {
        vRoleVariation.write(pWriter);
      }
      pWriter.writeCloseTag("state");
    } else {
      pWriter.writeEndEmptyTag();
    }
  }

  /**
   * Creates the list lazily so states without variations keep a null list.
   */
  public void addRoleVariation(RoleVariation pCurrentRoleVariation) {
    if (fRightVariations == null) {
      fRightVariations = new ArrayList<>();
    }
    fRightVariations.add(pCurrentRoleVariation);
  }
}

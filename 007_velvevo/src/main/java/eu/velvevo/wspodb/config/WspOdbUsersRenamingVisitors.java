/*
 * Rewrites user account names inside workspace record values according to a renaming plan. The
 * outer visitor holds one instance of each nested visitor, gives the same plan to all of them in
 * setPlan, and runs all six on every visited value in a fixed order. Each nested visitor
 * recognises one kind of value: source content, role specifier, version, lifecycle, task or
 * responsibilities. It replaces every account for which the plan returns a new name, while a null
 * from the plan leaves that account unchanged. The nested visitors read fPlan, so setPlan must be
 * called before visiting.
 */
package eu.velvevo.wspodb.config;

import eu.velvevo.commons.user.IUsersRenamable.IUsersRenamingPlan;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueVisitor.Result;
import eu.velvevo.orient.recordstruct.lib.base.ValueList;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueArrayString;
import eu.velvevo.userodb.UsersRenaming.RenameUserVisitor;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.ValueLifeCycle;
import eu.velvevo.wspodb.struct.lib.ValueRolesSpecifier;
import eu.velvevo.wspodb.struct.lib.act.ValueLinkAct;
import eu.velvevo.wspodb.struct.lib.act.ValueTask;
import eu.velvevo.wspodb.struct.lib.drv.ValueDrvSrcContent;
import eu.velvevo.wspodb.struct.lib.histovers.ValueVersion;
import eu.velvevo.wspodb.struct.lib.resp.ValueResps;

public class WspOdbUsersRenamingVisitors extends RenameUserVisitor {

  /**
   * One instance of each visitor is kept for the life of this object and reused for every value;
   * setPlan keeps their plans in step.
   */
  protected ValueSrcVisitor fValueSrcVisitor = new ValueSrcVisitor();
  protected RoleSpecifierVisitor fRoleSpecifierVisitor = new RoleSpecifierVisitor();
  protected VersionVisitor fVersionVisitor = new VersionVisitor();
  protected LifeCycleVisitor fLifeCycleVisitor = new LifeCycleVisitor();
  protected TaskVisitor fTaskVisitor = new TaskVisitor();
  protected RespVisitor fRespVisitor = new RespVisitor();
  
  public static class ValueSrcVisitor extends RenameUserVisitor {
    @Override
    public Result visitValue(IValue<?> pValue) {
      // Matched by interface rather than by struct identity like the other visitors, so every
      // source-content kind is covered.
      if(pValue instanceof IValueSrcContent) {
        IValueSrcContent vValue = (IValueSrcContent) pValue;
        String vNewAccount = fPlan.getNewAccount(vValue.getLastUser());
        if(vNewAccount != null) vValue.setLastUser(vNewAccount);
        // Derived content also records who performed the derivation, and that account is renamed
        // the same way.
        if(pValue instanceof ValueDrvSrcContent) {
          ValueDrvSrcContent vDrv = (ValueDrvSrcContent) pValue;
          vNewAccount = fPlan.getNewAccount(vDrv.getDrvDoneBy());
          if(vNewAccount != null) vDrv.setDrvDoneBy(vNewAccount);
        }
      }
      return Result.gotoNext;
    }
  }
   
  public static class RoleSpecifierVisitor extends RenameUserVisitor {
    @Override
    public Result visitValue(IValue<?> pValue) {
      if(pValue.getStruct() == WspOdbTypes.ROLES_SPECIFIER) {
        ValueRolesSpecifier vRoleSpec = (ValueRolesSpecifier) pValue;
        for(String vUser : vRoleSpec.getDeclaredUsers()) {
          String vNewAccount = fPlan.getNewAccount(vUser);
          // Same-name mappings are skipped; otherwise the roles copied to the new key would be
          // wiped by the following null assignment. Example: with "a" mapped to "b", the allowed
          // and denied roles of "a" move to "b", and "a" is then set to null.
          if(vNewAccount != null && !vUser.equals(vNewAccount)) {
            vRoleSpec.setAllowedRoles(vNewAccount, vRoleSpec.getAllowedRoles(vUser));
            vRoleSpec.setAllowedRoles(vUser, null);
            vRoleSpec.setDeniedRoles(vNewAccount, vRoleSpec.getDeniedRoles(vUser));
            vRoleSpec.setDeniedRoles(vUser, null);
          }
        }
        // The specification is saved once after all users are processed, even when no user was
        // renamed.
        vRoleSpec.saveRolesSpecif();
        return Result.skipChildren;
      }
      return Result.gotoNext;
    }
  }
  
  public static class VersionVisitor extends RenameUserVisitor {
    @Override
    public Result visitValue(IValue<?> pValue) {
      if(pValue.getStruct() == WspOdbTypes.VERSION) {
        ValueVersion vValue = (ValueVersion) pValue;
        String vNewAccount = fPlan.getNewAccount(vValue.getVersBy());
        if(vNewAccount != null) vValue.setVersBy(vNewAccount);
      }
      return Result.gotoNext;
    }
  }
  
  public static class LifeCycleVisitor extends RenameUserVisitor {
    @Override
    public Result visitValue(IValue<?> pValue) {
      if(pValue.getStruct() == WspOdbTypes.LIFECYCLE) {
        ValueLifeCycle vValue = (ValueLifeCycle) pValue;
        String vNewAccount = fPlan.getNewAccount(vValue.getLcBy());
        // Only the actor changes: the current state and date are passed back unchanged.
        if(vNewAccount != null) vValue.updateLc(vValue.getLcState(), vValue.getLcDate(), vNewAccount);
      }
      return Result.gotoNext;
    }
  }  
  
  public static class TaskVisitor extends RenameUserVisitor {
    @Override
    public Result visitValue(IValue<?> pValue) {
      if(pValue.getStruct() == WspOdbTypes.TASK) {
        ValueTask vValue = (ValueTask) pValue;
        String vNewAccount = fPlan.getNewAccount(vValue.getCompletedBy());
        if(vNewAccount != null) vValue.setCompletedBy(vNewAccount);
        // Each linked reference id in the task's user list is treated as an account name;
        // getOrCreateUsers is called even when no rename applies.
        ValueList<ValueLinkAct<ValueArrayString,?>> vUsers = vValue.getOrCreateUsers();
        for(ValueLinkAct<ValueArrayString,?> vValueLinkAct : vUsers) {
          vNewAccount = fPlan.getNewAccount(vValueLinkAct.getLinkedRefId());
          if(vNewAccount != null) vValueLinkAct.setLinkedRefId(vNewAccount);
        }
      }
      return Result.gotoNext;
    }
  }
  
  public static class RespVisitor extends RenameUserVisitor {
    @Override
    public Result visitValue(IValue<?> pValue) {
      if(pValue.getStruct() == WspOdbTypes.RESPS) {
        ValueResps vValue = (ValueResps) pValue;
        // On copie les clés car on fait la modification en parallèle
        String[] vUsers = vValue.keySet().toArray(new String[vValue.size()]);
        for(String vUser : vUsers) {
          String vNewAccount = fPlan.getNewAccount(vUser);
          // Example: with "a" mapped to "b", the value stored under "a" is put under "b", and "a"
          // is then removed.
          if(vNewAccount != null && !vUser.equals(vNewAccount)) {
            vValue.put(vNewAccount, vValue.get(vUser));
            vValue.remove(vUser);
          }
        }
      }
      return Result.gotoNext;
    }
  }
  
  @Override
  public RenameUserVisitor setPlan(IUsersRenamingPlan pPlan) {
    fValueSrcVisitor.setPlan(pPlan);
    fRoleSpecifierVisitor.setPlan(pPlan);
    fVersionVisitor.setPlan(pPlan);
    fLifeCycleVisitor.setPlan(pPlan);
    fTaskVisitor.setPlan(pPlan);
    fRespVisitor.setPlan(pPlan);
    // The plan is also handed to the inherited setPlan, and that call's result is what this method
    // returns.
    return super.setPlan(pPlan);
  }
  
  
  @Override
  public Result visitValue(IValue<?> pValue) {
    // Each nested visitor checks the value's type itself, so every value is offered to all six of
    // them.
    fValueSrcVisitor.visitValue(pValue);
    fRoleSpecifierVisitor.visitValue(pValue);
    fVersionVisitor.visitValue(pValue);
    fLifeCycleVisitor.visitValue(pValue);
    fTaskVisitor.visitValue(pValue);
    fRespVisitor.visitValue(pValue);
    // The nested results are ignored, including skipChildren from the role specifier, so traversal
    // always continues into children.
    return Result.gotoNext;
  }

}

/*
 * Each overridden lookup falls back to the parent when this level returns null, and the parent may
 * itself be layered. Setters stay local, so values set here shadow the parent without changing it.
 */
package eu.velvevo.commons.extpoints;

/**
 * Extension points layered over others: what is not set here is read from the parent.
 */
public class SubExtPoints extends ExtPoints {

  protected final ExtPoints fParent;

  public SubExtPoints(ExtPoints pParent) {
    fParent = pParent;
  }

  public ExtPoints getParent() {
    return fParent;
  }

  @Override
  public String getRoleSetPerm(String pRole) {
    String vPerm = super.getRoleSetPerm(pRole);
    if (vPerm == null && fParent != null) vPerm = fParent.getRoleSetPerm(pRole);
    return vPerm;
  }

  @Override
  protected String getPref(String pName) {
    String vVal = super.getPref(pName);
    if (vVal == null && fParent != null) vVal = fParent.getPref(pName);
    return vVal;
  }

  @Override
  protected Boolean getRolePermission(String pRole, String pPermName) {
    Boolean vVal = super.getRolePermission(pRole, pPermName);
    // A refusal set here is FALSE, not null, so it shadows a grant from the parent.
    if (vVal == null && fParent != null) vVal = fParent.getRolePermission(pRole, pPermName);
    return vVal;
  }

}

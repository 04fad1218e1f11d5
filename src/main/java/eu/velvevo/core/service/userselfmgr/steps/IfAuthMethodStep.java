package eu.velvevo.core.service.userselfmgr.steps;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepParent;

/**
 * Runs the sub steps of the authentication method of the processed user (its extended property
 * "authMethod", else the "authMethod" of the user props), or the sub steps without whenResult:
 *
 * <pre>
 * &lt;ifAuthMethod&gt;
 *   &lt;subSteps whenResult="intern"&gt;…&lt;/subSteps&gt;
 *   &lt;subSteps&gt;…&lt;/subSteps&gt;
 * &lt;/ifAuthMethod&gt;
 * </pre>
 */
public class IfAuthMethodStep extends USMStepParent {

  public static final String PROP_authMethod = "authMethod";

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    Object vMethod = null;
    IUser vUser = pDialog.getProcessedUser();
    // The extended property of the user wins over the user props.
    if (vUser != null) vMethod = vUser.getExtendedProperty(PROP_authMethod);
    // The user props are read only when the user has no such property.
    if (vMethod == null && pDialog.getUserProps() != null) vMethod = pDialog.getUserProps().get(PROP_authMethod);
    // A null method selects the sub steps without whenResult.
    return executeChildrenStep(vMethod != null ? vMethod.toString() : null, pDialog);
  }

}

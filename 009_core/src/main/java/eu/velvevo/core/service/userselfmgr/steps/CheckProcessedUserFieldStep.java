/*
 * Applies the rules inherited from CheckUserFieldStep to a property of the dialog's processed
 * user, read through UserUtils, instead of to the submitted user properties.
 */
package eu.velvevo.core.service.userselfmgr.steps;

import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.user.UserUtils;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;

import java.util.Collection;

/**
 * Etape permettant de vérifier un champ de l'utilisateur traité.
 */
public class CheckProcessedUserFieldStep extends CheckUserFieldStep {

  public static final TracePoint sTrace = TraceMgr.register(CheckProcessedUserFieldStep.class.getName(), null, true);

  @SuppressWarnings("unchecked")
  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    Object vValue = UserUtils.getProperty(fName, pDialog.getProcessedUser());
    // Collections are validated item by item, and the first invalid item stops the dialog; an
    // empty collection passes even when the field is required.
    if (vValue instanceof Collection<?>) {
      for (Object vItem : (Collection<Object>) vValue) {
        if (!validateValue(vItem)) {
          if (sTrace.isEnabled()) sTrace.publishDebug("Invalid value for field %s : %s", fName, vItem);
          return stopInvalidDatas(pDialog);
        }
      }
    } else {
      if (!validateValue(vValue)) {
        if (sTrace.isEnabled()) sTrace.publishDebug("Invalid value for field %s : %s", fName, vValue);
        return stopInvalidDatas(pDialog);
      }
    }
    return true;
  }


}

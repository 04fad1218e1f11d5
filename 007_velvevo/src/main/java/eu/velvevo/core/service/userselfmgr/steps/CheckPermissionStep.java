/*
 * Makes a dialog step that requires a configured permission in the dialog's universe before later
 * steps run. The permission is resolved once at configuration time, and the step returns true
 * whenever checkPermission returns normally.
 */
package eu.velvevo.core.service.userselfmgr.steps;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;

import org.xml.sax.Attributes;

public class CheckPermissionStep extends USMStepBase {

  protected IPermission fPerm;

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    pDialog.getUniverse().checkPermission(fPerm);
    return true;
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    String vPerm = pAttributes.getValue("perm");
    fPerm = pSvc.getUniverse().getPermissionMgr().getIfExist(vPerm);
    // If the permission is not registered yet, the class named by fromClass is loaded and
    // initialized with Class.forName, and the lookup runs again. A missing class is only logged,
    // and a permission still unknown fails configuration with ScException.
    if(fPerm == null) {
      String vFromClass = pAttributes.getValue("fromClass");
      if(vFromClass != null) {
        try {
          Class.forName(vFromClass);
        } catch(ClassNotFoundException e) {
          LogMgr.publishException(e);
        }
      }
      fPerm = pSvc.getUniverse().getPermissionMgr().getIfExist(vPerm);
    }
    if(fPerm == null)
      throw new ScException("Permission '" + pAttributes.getValue("perm") + "' not declared.");

  }


}

/*
 * Resolves a named permission once while the configuration is read; each time the step runs, the
 * dialog's universe checks it. The lookup by the perm attribute is retried after loading the class
 * named by fromClass. If the permission is still unknown, an ScException is thrown at
 * configuration time.
 */
package eu.velvevo.core.service.userselfmgr.steps;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.util.lang.ClassLoading;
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
    // What happens on a refused permission is left to checkPermission; this step itself always
    // returns true.
    pDialog.getUniverse().checkPermission(fPerm);
    return true;
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    String vPerm = pAttributes.getValue("perm");
    fPerm =pSvc.getUniverse().getPermissionMgr().getIfExist(vPerm);
    if(fPerm ==null) {
      String vFromClass = pAttributes.getValue("fromClass");
      if(vFromClass !=null) {
        ClassLoading.forName(vFromClass);
      }
      fPerm =pSvc.getUniverse().getPermissionMgr().getIfExist(vPerm);
    }
    if(fPerm ==null) {
      throw new ScException("Permission '"+pAttributes.getValue("perm")+"' not declared.");
    }
    
  }

}

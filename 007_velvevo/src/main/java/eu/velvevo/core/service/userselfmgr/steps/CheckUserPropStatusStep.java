/*
 * Stops the dialog with invalid data unless the processed user's property named by userProp has
 * exactly the status given by the status attribute. An earlier step must have set the processed
 * user.
 */
package eu.velvevo.core.service.userselfmgr.steps;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;

import org.xml.sax.Attributes;

public class CheckUserPropStatusStep extends USMStepBase {

  public static TracePoint sTrace = TraceMgr.register(CheckUserPropStatusStep.class.getName(), null, true);

  protected String fUserProp;
  protected IUser.EPropertyStatus fPropStatus;

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    IUser.EPropertyStatus vSt = pDialog.getProcessedUser().getPropertyStatus(fUserProp);
    return (vSt == fPropStatus) ? true : stopInvalidDatas(pDialog);
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    fUserProp = pAttributes.getValue("userProp").intern();
    // valueOf accepts only the exact name of an IUser.EPropertyStatus constant and throws
    // IllegalArgumentException for any other text, which fails configuration.
    fPropStatus = IUser.EPropertyStatus.valueOf(pAttributes.getValue("status"));
  }
}

/*
 * Marks the dialog as logged out and clears the cookie session on each exec frame listed in
 * forExecFrames. The reset cookies are added to the dialog's list of cookies to set. The user
 * passed on is the dialog's context user, not the processed user that the login step uses.
 */
package eu.velvevo.core.service.userselfmgr.steps;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet;
import eu.velvevo.core.service.userselfmgr.IUserSelfMgrStep;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;

import java.util.List;

import eu.velvevo.core.execframe.httpservlet.WebCookie;

import org.xml.sax.Attributes;

public class LogoutMainStep extends USMStepBase {

  protected String[] fExecFrames;

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    // The loggedOut result is set only when no earlier step has chosen a main result.
    if (pDialog.getMainResult() == null)
      pDialog.setMainResult(IUserSelfMgrStep.EUserLogoutResult.loggedOut);
    IUser vUser = pDialog.getContextUser();
    List<WebCookie> vCookies = pDialog.getCookiesToSet();
    for (String vExecFr : fExecFrames) {
      IExecFrameHttpServlet vExecFrame = (IExecFrameHttpServlet) pDialog.getUniverse().getExecFrame(vExecFr);
      // Unknown frame codes and frames without an auth connector are skipped.
      if (vExecFrame != null && vExecFrame.getAuthConnector() != null)
        vExecFrame.getAuthConnector().resetCookieSession(vCookies, vUser, vExecFrame, pDialog.getParamRequest());
    }
    return true;
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    fExecFrames = ObjectConverter.getStringList(pAttributes.getValue("forExecFrames"));
  }

}

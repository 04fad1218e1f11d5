package eu.velvevo.core.service.userselfmgr.steps;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet;
import eu.velvevo.core.execframe.httpservlet.WebCookie;
import eu.velvevo.core.service.userselfmgr.IUserSelfMgrStep;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;
import eu.velvevo.core.session.ISession;
import eu.velvevo.core.session.ISessionMgr;

import java.util.List;

import org.xml.sax.Attributes;

/**
 * Closes the session of the request (the one the session connector bound to the thread, see
 * {@link ISessionMgr#getThreadLocalSessionDevice()}) and resets the session cookie on each listed
 * exec frame: <code>&lt;logoutSession forExecFrames="web"/&gt;</code>. Without such a session the
 * result is sessionNotFound (the cookies are reset all the same).
 */
public class LogoutSessionMainStep extends USMStepBase {

  protected String[] fExecFrames;

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    ISessionMgr<ISession> vSessionMgr = pDialog.getService().getSessionMgr();
    // Without a session manager, the step stops before resetting any cookie.
    if (vSessionMgr == null) {
      pDialog.setMainResult(IUserSelfMgrStep.EUserLogoutResult.otherFailure);
      return false;
    }
    // The session is read before the cookies are reset. Its closing happens below.
    ISession vSession = vSessionMgr.getThreadLocalSessionDevice();
    List<WebCookie> vCookies = pDialog.getCookiesToSet();
    // Cookies are reset even when there is no session, so a cookie left from a lost session is
    // cleared too.
    for (String vExecFr : fExecFrames) {
      IExecFrameHttpServlet vExecFrame = (IExecFrameHttpServlet) pDialog.getUniverse().getExecFrame(vExecFr);
      if (vExecFrame != null && vExecFrame.getAuthConnector() != null)
        vExecFrame.getAuthConnector().resetCookieSession(vCookies, pDialog.getContextUser(), vExecFrame, pDialog.getParamRequest());
    }
    // The step stops only after the cookies have been reset.
    if (vSession == null) {
      pDialog.setMainResult(IUserSelfMgrStep.EUserLogoutResult.sessionNotFound);
      return false;
    }
    // The closed session stays the one of this request (its data are still read, e.g. by a SAML
    // logout), until the auth connector unbinds it at the end of the request.
    vSession.closeSession(false);
    // A result set by an earlier step is kept.
    if (pDialog.getMainResult() == null) pDialog.setMainResult(IUserSelfMgrStep.EUserLogoutResult.loggedOut);
    return true;
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    fExecFrames = ObjectConverter.getStringList(pAttributes.getValue("forExecFrames"));
  }

}

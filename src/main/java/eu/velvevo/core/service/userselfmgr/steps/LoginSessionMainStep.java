package eu.velvevo.core.service.userselfmgr.steps;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.user.IUser;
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
 * Opens a session of the session manager of the service ({@link SvcUserSelfMgr#getSessionMgr()})
 * for the processed user, and sets its cookie on each listed exec frame:
 * <code>&lt;loginSession forExecFrames="web" maxForAccount="0"/&gt;</code> (maxForAccount: sessions
 * kept for the account, 0 for no limit). The password is checked by an earlier step.
 */
public class LoginSessionMainStep extends USMStepBase {

  protected String[] fExecFrames;

  protected int fMaxForAccount;

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    IUser vUser = pDialog.getProcessedUser();
    // No session is made without a processed user.
    if (vUser == null) return stopAccountNotFound(pDialog);
    ISessionMgr<ISession> vSessionMgr = pDialog.getService().getSessionMgr();
    // Without a session manager, no session can be opened.
    if (vSessionMgr == null) return stopOtherFailure(pDialog);
    // fMaxForAccount 0 means no limit on the sessions kept for the account.
    ISession vSession = vSessionMgr.createSession(vUser, fMaxForAccount);
    // The new session is the one of this request from now on: the service may keep data in it
    // once the steps are done (e.g. SvcOAuth.oauthEndLogin, SvcSamlAuth.samlEndLogin).
    vSessionMgr.setThreadLocalSessionDevice(vSession);
    List<WebCookie> vCookies = pDialog.getCookiesToSet();
    for (String vExecFr : fExecFrames) {
      // A frame that exists but is not an IExecFrameHttpServlet fails this cast.
      IExecFrameHttpServlet vExecFrame = (IExecFrameHttpServlet) pDialog.getUniverse().getExecFrame(vExecFr);
      // Frames that are unknown or have no auth connector are skipped.
      if (vExecFrame != null && vExecFrame.getAuthConnector() != null)
        vExecFrame.getAuthConnector().setCookieSession(vCookies, vSession, pDialog.getParamRequest(), vExecFrame);
    }
    // A result set by an earlier step is kept.
    if (pDialog.getMainResult() == null) pDialog.setMainResult(IUserSelfMgrStep.EUserLoginResult.logged);
    return true;
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    fExecFrames = ObjectConverter.getStringList(pAttributes.getValue("forExecFrames"));
    // Without the attribute, the value is 0, meaning no limit.
    fMaxForAccount = ObjectConverter.getInt(pAttributes.getValue("maxForAccount"), 0);
  }

}

package eu.velvevo.core.service.oauth.userselfmgr.steps;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet;
import eu.velvevo.core.service.oauth.userselfmgr.SvcOAuthUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.IUserSelfMgrStep;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;
import eu.velvevo.core.session.ISession;

import java.util.List;

import javax.servlet.http.Cookie;

import org.xml.sax.Attributes;

/**
 * Étape permettant de créer la session de l'utilisateur (similaire à {@link CreateSessionMainStep})<br><br>
 * 
 * {@code <createSessionOAuth forExecFrames="listExecFrame"/>}
 * <ul>
 * <li>forExecFrames : (optionnel) la ou les codes des execframes pour lesquelles le cookie sera valable</li>
 * </ul>
 * 
 * @see CreateSessionMainStep
 * @see USMStepBase
 * @see SvcOAuthUserSelfMgrDialog
 */
public class CreateSessionOAuthMainStep extends USMStepBase {
  protected String[] fExecFrames;

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    SvcOAuthUserSelfMgrDialog vDialog = (SvcOAuthUserSelfMgrDialog) pDialog;
    
    IUser vUser = vDialog.getProcessedUser();
    if (vUser == null) {
      return stopAccountNotFound(vDialog);
    } else {
      // Depends on the service's getSessionMgr(); on SvcOAuthUserSelfMgr itself that method
      // returns null.
      ISession vSession = vDialog.getService().getSessionMgr().createSession(vUser);
      
      // Ajout des données pour le refresh
      vSession.setExtraDatas("access_token", vDialog.getAccessToken());
      vSession.setExtraDatas("code", vDialog.getProvider().getCode());
      
      // Envoi du cookie de session pour chaque execframe
      List<Cookie> vCookies = pDialog.getCookiesToSet();
      // fExecFrames comes from forExecFrames; frames that are missing or have no auth connector
      // are skipped without getting a cookie.
      for (String vExecFr : fExecFrames) {
        IExecFrameHttpServlet vExecFrame = (IExecFrameHttpServlet)pDialog.getUniverse().getExecFrame(vExecFr);
        if (vExecFrame != null && vExecFrame.getAuthConnector() != null) {
          vExecFrame.getAuthConnector().setCookieSession(vCookies, vSession, pDialog.getParamRequest(), vExecFrame);
        }
      }
      pDialog.setMainResult(IUserSelfMgrStep.EUserLoginResult.logged);
    }
    
    return true;
  }
  
  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    // Gestion de l'attribut forExecFrames
    fExecFrames = ObjectConverter.getStringList(pAttributes.getValue("forExecFrames"));
  }
}

/*
 * Extends the user self-management service so that users sign up and log in through OAuth2. When
 * services are linked, it finds the OAuth service in the universe by a configured code, or by
 * "oauth" when no code is set. It then hands out dialogs that run the OAuth login flow.
 */
package eu.velvevo.core.service.oauth.userselfmgr;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.oauth.SvcOAuth;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.session.ISession;
import eu.velvevo.core.session.ISessionMgr;

/**
 * Le service gérant l'inscription/authentification en OAuth2
 * @see SvcOAuthUserSelfMgrDialog 
 */
public class SvcOAuthUserSelfMgr extends SvcUserSelfMgr {
  protected String fSvcOAuthCode;
  protected SvcOAuth fSvcOauth;

  @Override
  public void initAndLinkSvcs() {
    super.initAndLinkSvcs();
    // If the service found is not a SvcOAuth, this cast throws ClassCastException.
    fSvcOauth = (SvcOAuth) getUniverse().getService(fSvcOAuthCode != null ? fSvcOAuthCode : "oauth");
  }
  
  @Override
  public ISvcDialog newDialog() {
    return new SvcOAuthUserSelfMgrDialog(this);
  }
  
  public SvcOAuth getSvcOauth() {
    return fSvcOauth;
  }
  
  /**
   * The code is read only in initAndLinkSvcs, so it must be set before linking to have any effect.
   */
  public void setSvcOAuthCode(String pSvcOAuthCode) {
    fSvcOAuthCode = pSvcOAuthCode;
  }
  
  public ISessionMgr<ISession> getSessionMgr() {
    return null;
  }
}

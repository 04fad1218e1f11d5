/*
 * Holds an ordered list of authentication schemes and applies the first one whose match accepts a
 * connection's URL. On start and stop it forwards the lifecycle calls to schemes implementing
 * IAuthSchemeInitable, and registers or unregisters schemes implementing IJreAuthenticatorInfos
 * with the shared JreAuthenticator. Schemes added after startSvc are neither started nor
 * registered by this code.
 */
package eu.velvevo.core.service.authenticator;

import eu.velvevo.commons.net.auth.IAuthScheme;
import eu.velvevo.commons.net.auth.IJreAuthenticatorInfos;
import eu.velvevo.commons.net.auth.JreAuthenticator;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class SvcAuthenticator extends SvcBase implements ISvcAuthenticator {

  /**
   * Insertion order is priority order for matching.
   */
  protected List<IAuthScheme> fAuthSchemes = new ArrayList<IAuthScheme>();
  
  @Override
  public URLConnection prepareConnection(URLConnection pConn) {
    // The first matching scheme wins; with no match the connection is returned unchanged.
    for(IAuthScheme vAuthScheme : fAuthSchemes) {
      if(vAuthScheme.match(pConn.getURL())) {
        return vAuthScheme.prepareConnection(pConn);
      }
    }
    return pConn;
  }
  
  public void addAuthScheme(IAuthScheme pAuthScheme) {
    // contains relies on equals, so the same scheme is stored once.
    if(!fAuthSchemes.contains(pAuthScheme)) {
      fAuthSchemes.add(pAuthScheme);
    }
  }

  @Override
  public void startSvc(List<IService.ISvcCycleChainedStep> pNextSteps) {
    for(IAuthScheme vAuthScheme : fAuthSchemes) {
      if(vAuthScheme instanceof IAuthSchemeInitable) {
        ((IAuthSchemeInitable)vAuthScheme).startSvc(this, pNextSteps);
      }
      if(vAuthScheme instanceof IJreAuthenticatorInfos) {
        JreAuthenticator.singleton().addAuthScheme((IJreAuthenticatorInfos)vAuthScheme);
      }
    }
  }

  @Override
  public void stopSvc(List<IService.ISvcCycleChainedStep> pNextSteps) {
    for(IAuthScheme vAuthScheme : fAuthSchemes) {
      if(vAuthScheme instanceof IAuthSchemeInitable) {
        ((IAuthSchemeInitable)vAuthScheme).stopSvc(pNextSteps);
      }
      if(vAuthScheme instanceof IJreAuthenticatorInfos) {
        JreAuthenticator.singleton().removeAuthScheme((IJreAuthenticatorInfos)vAuthScheme);
      }
    }
  }

  @Override
  public ISvcDialog newDialog() {
    // This service creates no dialogs of its own.
    return null;
  }

}

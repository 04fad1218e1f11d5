/*
 * Checks an account's password with an LDAP checker and records the outcome in the shared cache
 * object that RemoteUserProvider.checkPassword reads after calling loadFromRemote. Settings arrive
 * one XML element at a time (environment entries, a strongbox reference, a DN pattern or search
 * options), and any other element goes to the base provider. init registers a listener so that
 * initStrongbox runs with the universe when "beforeStartServices" fires, so the strongbox element
 * must be parsed before that event.
 */
package eu.velvevo.core.user.remote;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUser.EInvalidAuthCause;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.core.service.strongbox.StrongboxEntry;
import eu.velvevo.core.universe.IUniverse;

import java.io.InputStream;

import org.xml.sax.Attributes;

public class RemoteUserLdapAuthProvider extends RemoteUserProvider<InputStream> {

  protected LdapAuth fLdapAuth = new LdapAuth();

  @Override
  protected void loadFromRemote(String pAccount, String pPassword, RemoteCachedDatas pDatas, IUser puser, IUsersUpdater pUpdater, Object... poptions) {
    // The account is rewritten by each transformAccount rule in the order the rules were declared,
    // and the result is what the LDAP check receives.
    String vRemoteAcccount = getRemoteAccount(pAccount);
    try {
      if(fLdapAuth.checkUser(vRemoteAcccount, pPassword)) {
        // The current time is only a provisional stamp: because the remote cause stays null,
        // checkPassword calls onGoodPassword again with buildAuthStamp, which replaces it.
        pDatas.onGoodPassword(pPassword, System.currentTimeMillis(), poptions);
      } else {
        // This records the failed password, so when checkPassword calls onWrongPassword again with
        // the same password, the attempt is not counted twice.
        pDatas.onWrongPassword(pPassword, poptions);
        pDatas.setRemoteCause(EInvalidAuthCause.invalidPassword);
      }
    } catch(Exception e) {
      LogMgr.publishException(e);
      // With otherFailure, checkPassword returns the cause as it is and counts no attempt, so an
      // unreachable directory is not treated as a wrong password.
      pDatas.setRemoteCause(EInvalidAuthCause.otherFailure);
    }
  }

  @Override
  public boolean initFromXml(String puri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if("envContext" == pLocalName) {
      String vKey   = pAttributes.getValue("key");
      String vValue = pAttributes.getValue("value");
      fLdapAuth.setEnvContext(vKey, vValue);
    } else if("strongbox" == pLocalName) {
      fLdapAuth.setStrongbox(new StrongboxEntry(pAttributes.getValue("boxCode"), pAttributes.getValue("entryCode"), pAttributes.getValue("svcCode")));
    } else if("authByDn" == pLocalName) {
      String vValue = pAttributes.getValue("dnPattern");
      // A missing or empty attribute leaves the earlier setting unchanged.
      if(vValue != null && !vValue.isEmpty()) {
        fLdapAuth.setDnPattern(vValue);
      }
    } else if("authBySearch" == pLocalName) {
      String vValue = pAttributes.getValue("searchPattern");
      if(vValue != null && !vValue.isEmpty()) {
        fLdapAuth.setSearchPattern(vValue);
      }
      vValue = pAttributes.getValue("baseNamePattern");
      if(vValue != null && !vValue.isEmpty()) {
        fLdapAuth.setSearchBaseNamePattern(vValue);
      }
      vValue = pAttributes.getValue("scope");
      if(vValue != null && !vValue.isEmpty()) {
        fLdapAuth.setSearchScope(vValue);
      }
      vValue = pAttributes.getValue("checkAuthOnDnResult");
      if(vValue != null && !vValue.isEmpty()) {
        // Boolean.valueOf yields true only for "true" in any letter case; any other text gives
        // false.
        fLdapAuth.setSearchCheckAuth(Boolean.valueOf(vValue));
      }
    } else {
      return super.initFromXml(puri, pLocalName, pQName, pAttributes);
    }
    return true;
  }

  @Override
  public void init(IUserMgr pUserMgr, IUniverse.IUniverseInternal pUniverse) {
    pUniverse.addUniverseEventListener("beforeStartServices", (pCodeEvent, pFrom, pUniv, pOptions) -> fLdapAuth.initStrongbox(pUniv));
  }
}

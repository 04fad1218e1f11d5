/*
 * Gives out one user object per remotely authenticated account: each object is created on first
 * request and cached by account name. It also holds an optional anonymous user and the provider
 * that the loader installs. The lazily created map is read and filled only inside methods
 * synchronized on the manager.
 */
package eu.velvevo.core.user.remote;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.universe.IUniverse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserMgrRemote implements IUserMgr {

  protected static String ANONYMOUS_ACCOUNT = "";
  protected IUniverse fUniverse;
  protected IUser fAnonymousUser;
  protected Class<? extends UserRemote> fUserClass;
  /**
   * Stays null until the first getUser or getUsers call, when init creates it.
   */
  protected Map<String, IUser> fUsers = null;
  protected RemoteUserProvider<?> fProvider;

  public UserMgrRemote(IUniverse pUniverse) {
    fUniverse = pUniverse;
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // Gives null for every interface, so no adapters are offered.
    return null;
  }

  @Override
  public synchronized IUser getUser(String pAccount) {
    init();
    // The anonymous account is matched first and is never put in the map.
    if(fAnonymousUser != null && pAccount.equals(fAnonymousUser.getAccount())) {
      return fAnonymousUser;
    }
    IUser vResult = fUsers.get(pAccount);
    if(vResult == null) {
      // Each new account name gets exactly one instance, which is kept from then on because
      // nothing here removes entries.
      vResult = newUser(pAccount);
      fUsers.put(pAccount, vResult);
    }
    return vResult;
  }

  public synchronized List<IUser> getUsers() {
    init();
    // Returns a copy so callers can iterate it without holding the manager's lock.
    return new ArrayList<>(fUsers.values());
  }

  protected IUser newUser(String pAccount) {
    if(fUserClass != null) {
      try {
        // A configured user class needs a no-argument constructor, and reflection errors are
        // rethrown through TunneledException.wrap.
        return fUserClass.getDeclaredConstructor().newInstance().initUserRemote(this, pAccount);
      } catch(Exception e) {
        throw TunneledException.wrap(e);
      }
    } else {
      return new UserRemote().initUserRemote(this, pAccount);
    }
  }

  @Override
  public IUser getAnonymousUser() {
    return fAnonymousUser;
  }

  public IUniverse getUniverse() {
    return fUniverse;
  }

  public RemoteUserProvider<?> getProvider() {
    return fProvider;
  }

  protected void init() {
    if(fUsers != null) {
      return;
    }
    // init relies on the synchronized caller holding the monitor; the assert checks this only when
    // assertions are enabled.
    assert Thread.holdsLock(this);
    fUsers = new HashMap<>();
  }

  public void setProvider(RemoteUserProvider<?> pProvider) {
    this.fProvider = pProvider;
  }

  public void setAnonymousUser(IUser pUser) {
    fAnonymousUser = pUser;
  }

  public void setUserClass(Class<? extends UserRemote> pUserClass) {
    this.fUserClass = pUserClass;
  }

}

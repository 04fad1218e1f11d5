/*
 * Keeps one UserRemote per account in a map, created lazily, and returns the configured anonymous
 * user when the requested account matches its account. Because getUser is synchronized, creating
 * the map and the lookup-then-insert run under the manager's lock. Entries are never removed, so
 * each account's cached remote data persists between calls. Users reach the provider through the
 * fProvider field.
 */
package eu.velvevo.core.user.remote;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.core.universe.IUniverse;

import java.util.HashMap;
import java.util.Map;

public class UserMgrRemote implements IUserMgr {

  protected static String ANONYMOUS_ACCOUNT = "";

  protected IUniverse fUniverse;
  protected IUser fAnonymousUser;
  protected Map<String, IUser> fUsers = null;
  protected RemoteUserProvider<?> fProvider;

  public UserMgrRemote(IUniverse pUniverse) {
    super();
    fUniverse = pUniverse;
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    return null;
  }

  @Override
  public synchronized IUser getUser(String pAccount) {
    init();
    // The anonymous account is checked first, so it never gets a UserRemote entry.
    if (fAnonymousUser != null && pAccount.equals(fAnonymousUser.getAccount())) {
      return fAnonymousUser;
    }
    IUser vResult = fUsers.get(pAccount);
    // Only the first request for an account creates a user. Later calls return that same object,
    // and with it its RemoteCachedDatas.
    if (vResult == null) {
      vResult = new UserRemote(this, pAccount);
      fUsers.put(pAccount, vResult);
    }
    return vResult;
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
    if (fUsers != null) return;
    // init is only reached from the synchronized getUser, so this lock is held.
    assert Thread.holdsLock(this);
    fUsers = new HashMap<>();
  }

  public void setProvider(RemoteUserProvider<?> pProvider) {
    fProvider = pProvider;
  }
  
  public void setAnonymousUser(IUser pUser) {
    fAnonymousUser = pUser;
  }
}

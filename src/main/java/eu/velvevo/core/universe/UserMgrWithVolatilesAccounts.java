package eu.velvevo.core.universe;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUsersBrowser;
import eu.velvevo.commons.user.IUsersPostHooks;
import eu.velvevo.commons.user.IUsersSyncS;
import eu.velvevo.commons.user.IUsersUpdateNotifier;
import eu.velvevo.commons.user.IUsersUpdater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * Base of the user managers that keep "volatile" accounts: the accounts whose category
 * ({@link IUser#PROP_categ}, "" when none) matches a pattern only live while the configuration
 * declares them. At start, the manager registers the accounts its configuration declares
 * ({@link #registerAliveAccount(String)}), then removes the other volatile accounts of its store
 * ({@link #cleanupOldersVolatilesAccounts()}). Without a pattern, no account is volatile.
 * <p>
 * The manager also tells the changes of its users: a subclass calls {@link #xOnUserChanged} after
 * each creation or update of a user and {@link #xOnUserDeleted} after each deletion. They are given
 * to the hooks ({@link IUsersPostHooks}) and listeners ({@link IUsersUpdateNotifier}), and served
 * from a cursor ({@link IUsersSyncS}): each change gets a stamp (a time in ms, strictly increasing);
 * a cursor is the text of a stamp. The stamps of the changes are kept in memory: a cursor older than
 * the start of the manager (or no cursor) gets all the users.
 * </p>
 */
public abstract class UserMgrWithVolatilesAccounts implements IUserMgr, IUsersUpdateNotifier, IUsersPostHooks, IUsersSyncS {

  /** Order of the accounts in the managers (null first, so that looking a null account up finds nothing). */
  public static final Comparator<String> ACCOUNTS_COMPARATOR = Comparator.nullsFirst(Comparator.naturalOrder());

  protected Pattern fVolatilesAccountsUserCategPattern;

  /** Accounts declared by the configuration. */
  protected final Set<String> fAliveAccounts = new HashSet<>();

  /**
   * Copy-on-write: a listener or hook added during a notification is not called by that ongoing
   * loop, and iterating needs no lock.
   */
  protected final List<IUserListener> fUserListeners = new CopyOnWriteArrayList<>();

  protected final List<IUserPostHook> fUserPostHooks = new CopyOnWriteArrayList<>();

  /** Stamp of the start of the manager: the changes before it are not known. */
  protected final long fChangesStartStamp = System.currentTimeMillis();

  /** Stamp of the last change (fChangesStartStamp if none). */
  protected long fLastChangeStamp = fChangesStartStamp;

  /** Account of each stamp of a change; an account is only under the stamp of its last change. */
  protected final NavigableMap<Long, String> fChanges = new TreeMap<>();

  /** Stamp of the last change of each account changed since the start. */
  protected final Map<String, Long> fChangeStamps = new HashMap<>();

  /**
   * The notifier, hooks and sync views of this manager ({@link IUsersUpdateNotifier},
   * {@link IUsersPostHooks}, {@link IUsersSyncS}), null for any other.
   */
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // IUsersBrowser and IUsersUpdater give null here unless a subclass overrides this; then
    // syncUsers lists no users and the cleanup does nothing.
    if (pInterface == IUsersUpdateNotifier.class || pInterface == IUsersPostHooks.class || pInterface == IUsersSyncS.class) return pInterface.cast(this);
    return null;
  }

  @Override
  public void addUserListener(IUserListener pListener) {
    fUserListeners.add(pListener);
  }

  @Override
  public void addUserPostHook(IUserPostHook pHook) {
    fUserPostHooks.add(pHook);
  }

  /**
   * To call after the creation (pCreated) or the update of the user pAccount with pProps: stamps the
   * change, then calls the hooks and the listeners (their failures are logged).
   */
  protected void xOnUserChanged(String pAccount, Map<String, Object> pProps, boolean pCreated) {
    // Stamped before the hooks and listeners run, so one reading syncUsers from them already gets
    // this change.
    xStampChange(pAccount);
    for (IUserPostHook vHook : fUserPostHooks) {
      try {
        if (pCreated) vHook.userCreated(pAccount, pProps, this);
        else vHook.userUpdated(pAccount, pProps, this);
      } catch (Exception e) {
        LogMgr.publishException(e, "Hook on the change of the user '%s' failed.", pAccount);
      }
    }
    xNotifyListeners(pAccount);
  }

  /**
   * To call after the deletion of the user pAccount: stamps the change, then calls the hooks and
   * the listeners (their failures are logged).
   */
  protected void xOnUserDeleted(String pAccount) {
    xStampChange(pAccount);
    for (IUserPostHook vHook : fUserPostHooks) {
      try {
        vHook.userDeleted(pAccount, this);
      } catch (Exception e) {
        LogMgr.publishException(e, "Hook on the deletion of the user '%s' failed.", pAccount);
      }
    }
    xNotifyListeners(pAccount);
  }

  protected void xNotifyListeners(String pAccount) {
    // One immutable list shared by all the listeners of this change.
    List<String> vAccounts = Collections.singletonList(pAccount);
    for (IUserListener vListener : fUserListeners) {
      try {
        vListener.onUsersChanged(vAccounts, this);
      } catch (Exception e) {
        LogMgr.publishException(e, "Listener of the change of the user '%s' failed.", pAccount);
      }
    }
  }

  protected synchronized void xStampChange(String pAccount) {
    // Strictly increasing even within one millisecond or if the clock goes back: with a last stamp
    // of 1000 and a clock at 1000, the stamp is 1001.
    long vStamp = Math.max(System.currentTimeMillis(), fLastChangeStamp + 1);
    fLastChangeStamp = vStamp;
    Long vOld = fChangeStamps.put(pAccount, vStamp);
    // Drops the account's previous stamp so fChanges holds at most one entry per account.
    if (vOld != null) fChanges.remove(vOld);
    fChanges.put(vStamp, pAccount);
  }

  /**
   * The users changed after the stamp pCursor, all the users (listed by {@link IUsersBrowser}) if
   * pCursor is null, not a stamp, or older than the start of the manager. The deleted users are not
   * listed. The next cursor is the stamp of the last change; everything is given at once (hasMore is
   * false).
   */
  @Override
  public synchronized UserSyncData syncUsers(String pCursor) {
    long vFrom = -1;
    if (pCursor != null && !pCursor.isEmpty()) {
      try {
        vFrom = Long.parseLong(pCursor);
      } catch (NumberFormatException e) {
        vFrom = -1;
      }
    }
    List<IUser> vUsers = new ArrayList<>();
    // Also taken for no cursor or a cursor that is not a number (-1). E.g. started at 5000: cursor
    // 4999 gets all the users, cursor 5000 only the later changes.
    if (vFrom < fChangesStartStamp) {
      IUsersBrowser vBrowser = getAdapted(IUsersBrowser.class);
      if (vBrowser != null) {
        for (Iterator<IUser> vIt = vBrowser.listAllUsers(); vIt.hasNext();) vUsers.add(vIt.next());
      }
    } else {
      // Exclusive: a cursor equal to the last stamp gets no users.
      for (String vAccount : fChanges.tailMap(vFrom, false).values()) {
        IUser vUser = getUser(vAccount);
        // Accounts for which getUser returns null are left out.
        if (vUser != null) vUsers.add(vUser);
      }
    }
    // With no change since the start the next cursor is the start stamp, which on the next call
    // gives only the later changes.
    return new UserSyncData(pCursor != null ? pCursor : "", Long.toString(fLastChangeStamp), false, vUsers.iterator());
  }

  public void setVolatilesAccountsUserCategPattern(Pattern pPattern) {
    fVolatilesAccountsUserCategPattern = pPattern;
  }

  /** The account pAccount is declared by the configuration: it is never removed as volatile. */
  protected void registerAliveAccount(String pAccount) {
    // Guarded by the set itself, not by this, so it does not wait on syncUsers or xStampChange.
    synchronized (fAliveAccounts) {
      fAliveAccounts.add(pAccount);
    }
  }

  /**
   * Deletes (through {@link IUsersUpdater}) the users listed by {@link IUsersBrowser} whose category
   * matches the pattern and that are not registered alive. A failure on an account is logged and
   * the others are still processed.
   */
  protected void cleanupOldersVolatilesAccounts() {
    if (fVolatilesAccountsUserCategPattern == null) return;
    IUsersBrowser vBrowser = getAdapted(IUsersBrowser.class);
    IUsersUpdater vUpdater = getAdapted(IUsersUpdater.class);
    if (vBrowser == null || vUpdater == null) return;
    List<String> vToDelete = new ArrayList<>();
    // The listing runs under the lock so no account is registered alive in the middle of it; the
    // deletions run after it is released.
    synchronized (fAliveAccounts) {
      for (Iterator<IUser> vIt = vBrowser.listAllUsers(); vIt.hasNext();) {
        IUser vUser = vIt.next();
        if (fAliveAccounts.contains(vUser.getAccount())) continue;
        Object vCateg = vUser.getExtendedProperty(IUser.PROP_categ);
        // A user without a category is tested as ""; matches() needs the whole category to match,
        // so a pattern "tmp" leaves "tmp2" alone.
        if (fVolatilesAccountsUserCategPattern.matcher(vCateg != null ? vCateg.toString() : "").matches()) vToDelete.add(vUser.getAccount());
      }
    }
    for (String vAccount : vToDelete) {
      try {
        vUpdater.deleteUser(vAccount);
      } catch (Exception e) {
        LogMgr.publishException(e, "Deleting the volatile account '%s' failed.", vAccount);
      }
    }
  }
}

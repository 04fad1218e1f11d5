package eu.velvevo.core.universe;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUsersBrowser;
import eu.velvevo.commons.user.IUsersUpdater;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Base of the user managers that keep "volatile" accounts: the accounts whose category
 * ({@link IUser#PROP_categ}, "" when none) matches a pattern only live while the configuration
 * declares them. At start, the manager registers the accounts its configuration declares
 * ({@link #registerAliveAccount(String)}), then removes the other volatile accounts of its store
 * ({@link #cleanupOldersVolatilesAccounts()}). Without a pattern, no account is volatile.
 */
public abstract class UserMgrWithVolatilesAccounts implements IUserMgr {

  /** Order of the accounts in the managers (null first, so that looking a null account up finds nothing). */
  public static final Comparator<String> ACCOUNTS_COMPARATOR = Comparator.nullsFirst(Comparator.naturalOrder());

  protected Pattern fVolatilesAccountsUserCategPattern;

  /** Accounts declared by the configuration. */
  protected final Set<String> fAliveAccounts = new HashSet<>();

  public void setVolatilesAccountsUserCategPattern(Pattern pPattern) {
    fVolatilesAccountsUserCategPattern = pPattern;
  }

  /** The account pAccount is declared by the configuration: it is never removed as volatile. */
  protected void registerAliveAccount(String pAccount) {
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
    synchronized (fAliveAccounts) {
      for (Iterator<IUser> vIt = vBrowser.listAllUsers(); vIt.hasNext();) {
        IUser vUser = vIt.next();
        if (fAliveAccounts.contains(vUser.getAccount())) continue;
        Object vCateg = vUser.getExtendedProperty(IUser.PROP_categ);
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

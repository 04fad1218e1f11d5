/*
 * Keeps an account-sorted, in-memory cache of users backed by a source node tree, filling it
 * lazily: one user on lookup, or all users at once when listing or counting. The first
 * synchronized access calls init, which creates the map and seeds default users only when the
 * users source is reported absent. init then applies any forced users, makes sure the anonymous
 * account exists and runs the migrator against a stored version number. updateUser handles both
 * creation and edits, delegating storage to UserFs helpers and then notifying xOnUserChanged.
 * Listing methods return lazy iterators that filter by pattern, disabled state and roles.
 */
package com.velvevo.m.co.user.fs;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.system.ISrcSystem;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserRolable;
import eu.velvevo.commons.user.IUsersBrowser;
import eu.velvevo.commons.user.IUsersMgrMigratable;
import eu.velvevo.commons.user.IUsersMigrator;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.commons.user.PasswordHasher;
import eu.velvevo.commons.user.UserAbstract;
import eu.velvevo.commons.util.collections.CollectionUtil;
import eu.velvevo.commons.util.collections.IteratorBufferedNextBase;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.core.universe.UserMgrWithVolatilesAccounts;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Implémentation basique d'un {@link IUserMgr}.
 */
public class UserMgrFs extends UserMgrWithVolatilesAccounts implements IUserMgr, IUsersUpdater, IUsersBrowser, IUsersMgrMigratable {

  protected IUniverse fUniverse;

  /**
   * Source du manager de users
   */
  protected ISrcSystem fSrcSystemUsers;
  /**
   * Null until init runs. Holds only the users loaded or created so far until fAllUsersLoaded is
   * true; the sorted order is what lets listUsersStartWith take a subMap range.
   */
  protected NavigableMap<String, IUser> fUsers = null;
  /**
   * Account to properties; applied by init only when the users source does not exist yet.
   */
  protected Map<String, Map<String, Object>> fDefaultUsers;
  /**
   * Account to properties; applied by every init, whether or not the source already exists.
   */
  protected Map<String, Map<String, Object>> fForcedUsers;
  /**
   * Set by init from the last default or forced entry whose isAnonymous is true; forced entries
   * are processed after defaults, so they win.
   */
  protected String fAnonymousUserAccount;
  /**
   * Set by xLoadUsers after scanning storage, so later listings and counts reuse the cache instead
   * of rescanning.
   */
  protected boolean fAllUsersLoaded = false;
  protected PasswordHasher fPasswordHasher = new PasswordHasher(false, false, null);

  /**
   * Optional; when set, init runs it once per manager.
   */
  protected IUsersMigrator fMigrator = null;

  @Override
  public void setMigrator(IUsersMigrator migrator) {
    fMigrator = migrator;
  }

  public UserMgrFs(IUniverse pUniverse) {
    fUniverse = pUniverse;
  }

  /**
   * Must run under the manager's lock and only once, since it returns as soon as fUsers exists.
   * fUsers is assigned before any updateUser call because updateUser calls getUser, which would
   * otherwise re-enter init.
   */
  protected void init() {
    if (fUsers != null) return;
    assert Thread.holdsLock(this);
    fUsers = new TreeMap<>(ACCOUNTS_COMPARATOR);
    boolean vNew = false;
    // A content status of -1 is taken as "users folder missing"; with no source system configured,
    // vNew stays false and defaults are skipped.
    if (getSourceUsers() != null && getSourceUsers().getContentStatus() == -1) {
      // Le dossier users n'existe pas,
      vNew = true; // On va pouvoir installer les users par defaut.
    }
    // Si c'est une nouvelle installation, on cree les acteurs par defaut.
    if (vNew && fDefaultUsers != null) {
      for (Map.Entry<String, Map<String, Object>> vEntry : fDefaultUsers.entrySet()) {
        Map<String, Object> vUser = vEntry.getValue();
        updateUser(vEntry.getKey(), vUser);
        if (Options.isTrue(vUser.get(IUser.PROP_isAnonymous)))
          fAnonymousUserAccount = vEntry.getKey();
      }
    }
    // Acteur force.
    if (fForcedUsers != null) {
      // Reapplied on each init, so stored values for these accounts are overwritten at startup
      // (see pwdOnCreateOnly in updateUser).
      for (Map.Entry<String, Map<String, Object>> vEntry : fForcedUsers.entrySet()) {
        Map<String, Object> vUser = vEntry.getValue();
        updateUser(vEntry.getKey(), vUser);
        if (Options.isTrue(vUser.get(IUser.PROP_isAnonymous)))
          fAnonymousUserAccount = vEntry.getKey();
      }
    }
    cleanupOldersVolatilesAccounts();

    // fUsers.get only checks the cache; updateUser then loads the account from storage if present,
    // or creates it with empty properties.
    if (fAnonymousUserAccount != null) {
      IUser vUser = fUsers.get(fAnonymousUserAccount);
      if (vUser == null) {
        updateUser(fAnonymousUserAccount, new HashMap<>());
      }
    }
    // The migrator gets the stored version (0 if none) and returns a new one, which is written
    // only if higher: stored 2 and returned 3 writes 3, while returned 2 writes nothing.
    if (fMigrator != null) {
      int version = getMigrationVersion();
      int newVersion = fMigrator.migrate(version, this);
      if(newVersion > version) setMigrationVersion(newVersion);
    }
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    if (pInterface == IUsersUpdater.class) return (T) this;
    if (pInterface == IUsersBrowser.class) return (T) this;
    return super.getAdapted(pInterface);
  }

  /**
   * Must be called before the first init, since entries added afterwards are never applied.
   */
  public void addDefaultUser(String pAccount, Map<String, Object> pProperties) {
    if (fDefaultUsers == null) fDefaultUsers = new HashMap<>();
    fDefaultUsers.put(pAccount, pProperties);
  }

  /**
   * Also registers the account as alive when properties are given.
   */
  public void addForcedUser(String pAccount, Map<String, Object> pProperties) {
    if (fForcedUsers == null) fForcedUsers = new HashMap<>();
    fForcedUsers.put(pAccount, pProperties);
    if (pProperties != null)
      registerAliveAccount(pAccount);
  }

  /**
   * getUser loads from storage when needed, so an uncached user can still be deleted; returns
   * false when no such user exists. Storage deletion precedes cache removal and the deletion hook.
   */
  @Override
  public synchronized boolean deleteUser(String pAccount) {
    UserFs vUser = (UserFs) getUser(pAccount);
    if (vUser != null) {
      UserFs.wDelete(this, pAccount);
      fUsers.remove(pAccount);
      xOnUserDeleted(pAccount);
      return true;
    }
    return false;
  }

  /**
   * Cache first, then storage; a storage miss caches nothing, so repeated misses hit storage again
   * each time.
   */
  @Override
  public synchronized IUser getUser(String pAccount) {
    if (fUsers == null) init();
    IUser vResult = fUsers.get(pAccount);
    if (vResult == null) {
      vResult = xLoadUser(pAccount);
    }
    return vResult;
  }

  /**
   * Returns only the cached entry, or null when no anonymous account is defined.
   */
  @Override
  public synchronized IUser getAnonymousUser() {
    if (fUsers == null) init();
    if (fAnonymousUserAccount == null) return null;
    return fUsers.get(fAnonymousUserAccount);
  }

  /**
   * A load failure is logged and the iterator covers whatever is cached. The iterator reads the
   * live TreeMap, so changing the map during iteration makes it throw
   * ConcurrentModificationException.
   */
  @Override
  public synchronized Iterator<IUser> listAllUsers() {
    if (!fAllUsersLoaded) {
      try {
        xLoadUsers();
      } catch (Exception e) {
        LogMgr.removeException(e);
      }
    }
    return fUsers.values().iterator();
  }

  public synchronized int countAllUsers() {
    if (!fAllUsersLoaded) {
      try {
        xLoadUsers();
      } catch (Exception e) {
        LogMgr.removeException(e);
      }
    }
    return fUsers.size();
  }

  @Override
  public Iterator<IUser> listUsers(IUser.EUserType pType, String[] pFromGroups, boolean pFromGroupRecursively, Boolean pIsHidden) {
    return listFilteredUsers(null, pType, pFromGroups, pFromGroupRecursively, null, pIsHidden, null, false, null);
  }

  /**
   * Groups are not supported here, so a group type or any group filter gives 0; otherwise returns
   * the count of all users.
   */
  public int countUsers(IUser.EUserType pType, String[] pFromGroups, boolean pFromGroupRecursively, Boolean pIsHidden) {
    if (pType != null && pType == IUser.EUserType.group) return 0;
    if (pFromGroups != null) return 0;
    return countAllUsers();
  }

  /**
   * An empty prefix falls back to the full filtered listing; otherwise the sorted cache is cut to
   * a key range.
   */
  public synchronized Iterator<IUser> listUsersStartWith(String pFirstChars, IUser.EUserType pType, String[] pFromGroups, boolean pFromGroupRecursively,
      Boolean pIsHidden, String[] pRoles, boolean pFromResolvedRoles, EUserDisabledFilters pDisabled) {
    if (pFirstChars == null || pFirstChars.length() == 0) {
      return listFilteredUsers(null, pType, pFromGroups, pFromGroupRecursively, null, pIsHidden, pRoles, pFromResolvedRoles, pDisabled);
    } else {
      if (pType != null && pType == IUser.EUserType.group) return CollectionUtil.emptyIterator();
      if (pFromGroups != null) return CollectionUtil.emptyIterator();
      if (!fAllUsersLoaded) {
        try {
          xLoadUsers();
        } catch (Exception e) {
          LogMgr.removeException(e);
        }
      }
      // Borne haute exclusive : le prefixe dont le dernier caractere est incremente.
      String vToKey = pFirstChars.substring(0, pFirstChars.length() - 1) + (char) (pFirstChars.charAt(pFirstChars.length() - 1) + 1);
      // Example: prefix "ab" gives vToKey "ac", and subMap takes keys from "ab" inclusive to "ac"
      // exclusive.
      return iterateUsers(fUsers.subMap(pFirstChars, vToKey).values().iterator(), null, null, pRoles, pFromResolvedRoles, pDisabled);
    }
  }

  /**
   * Groups are not supported here, so a group type or group filter yields an empty iterator.
   */
  @Override
  public synchronized Iterator<IUser> listFilteredUsers(Pattern pMatchPattern, IUser.EUserType pType, String[] pFromGroups, boolean pFromGroupRecursively,
      IDatasCollector pFieldsCollecter, Boolean pIsHidden, String[] pRoles, boolean pFromResolvedRoles, EUserDisabledFilters pDisabled) {
    if (pType != null && pType == IUser.EUserType.group) return CollectionUtil.emptyIterator();
    if (pFromGroups != null) return CollectionUtil.emptyIterator();
    return iterateUsers(listAllUsers(), pMatchPattern, pFieldsCollecter, pRoles, pFromResolvedRoles, pDisabled);
  }

  /**
   * Filters run lazily inside hasNext, which the caller invokes after the synchronized method has
   * returned; only iterator creation is done under the lock.
   */
  protected Iterator<IUser> iterateUsers(final Iterator<IUser> pUsers, final Pattern pMatchPattern, final IDatasCollector pSearchFieldsCollecter, //
      final String[] pRoles, final boolean pFromResolvedRoles, final EUserDisabledFilters pDisabled) {
    assert Thread.holdsLock(this);
    return new IteratorBufferedNextBase<IUser>() {

      @Override
      public boolean hasNext() {
        // A match already buffered is reported without advancing the source iterator.
        if (fNext != null) return true;

        while (pUsers.hasNext()) {
          IUser vUsr = pUsers.next();
          boolean vOk = true;
          // Needs a non-null collector whenever a pattern is given. The user passes if any
          // collected field value matches the whole pattern (matches, not find): "jo.*" accepts
          // "john" but not "mjo".
          if (vOk && pMatchPattern != null) {
            vOk = false;
            pSearchFieldsCollecter.resetDatas();
            vUsr.fillUserProps(pSearchFieldsCollecter);
            pSearchFieldsCollecter.startIterate();
            for (String vKey = pSearchFieldsCollecter.nextDataKey(); vKey != null; vKey = pSearchFieldsCollecter.nextDataKey()) {
              Object vValueObj = pSearchFieldsCollecter.getData(vKey);
              if (vValueObj != null) {
                String vValue = vValueObj.toString();
                if (vValue != null) {
                  if (pMatchPattern.matcher(vValue).matches()) {
                    vOk = true;
                    break;
                  }
                }
              }
            }
          }
          if (vOk && pDisabled != null)
            vOk = IUsersBrowser.doFilter_disabled(vUsr, pDisabled);

          // The user passes if it holds at least one of pRoles, taken from resolved roles when
          // pFromResolvedRoles is set, otherwise from granted roles. Users that cannot adapt to
          // IUserRolable or that have no roles are rejected.
          if (vOk && pRoles != null && pRoles.length > 0) {
            IUserRolable vUserRolable = (IUserRolable) vUsr.getAdapted(IUserRolable.class);
            Collection<?> o = vUserRolable != null ? (Collection<?>) (pFromResolvedRoles ? RolesSet.getRoles(vUserRolable) : vUserRolable.getGrantedRoles()) : null;

            if (o == null || o.isEmpty())
              vOk = false;
            else {
              boolean vContainsRole = false;
              for (String vRole : pRoles) {
                if (o.contains(vRole)) {
                  vContainsRole = true;
                  break;
                }
              }
              if (!vContainsRole)
                vOk = false;
            }
          }
          if (vOk) {
            fNext = vUsr;
            break;
          }
        }
        return fNext != null;
      }
    };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized boolean updateUser(String pAccount, Map<String, Object> pProps) {
    // Returns false when the account was created and true when an existing one was updated;
    // createUser relies on this inversion.
    boolean vIsUpdated = true;
    try {
      IUser vUser = getUser(pAccount);
      // Writes isNewUser into the caller's map for new accounts and for deleted ones being
      // revived, and xOnUserChanged later receives that map.
      if (vUser == null || (vUser.isDeleted() && !Options.isTrue(pProps.get(IUser.PROP_isDeleted)))) {
        pProps.put("isNewUser", true);
      }
      // If xCreateUser returns null, nothing is cached but the call still counts as a creation.
      if (vUser == null) {
        vUser = xCreateUser(pAccount);
        if (vUser != null) {
          ((UserFs) vUser).hSet(pAccount, (String) pProps.get(IUser.PROP_password), (String) pProps.get(IUser.PROP_lastName),
              (String) pProps.get(IUser.PROP_firstName), (String) pProps.get(IUser.PROP_email), Options.isTrue(pProps.get(IUser.PROP_isDisabled)));
          fUsers.put(pAccount, vUser);
          if (pProps.containsKey(IUserRolable.PROP_grantedRoles))
            ((UserFs) vUser).hSetRole((List<String>) pProps.get(IUserRolable.PROP_grantedRoles));
          if (pProps.containsKey(IUser.PROP_isSuperAdmin))
            ((UserFs) vUser).hSetIsSuperAdmin(Options.isTrue(pProps.get(IUser.PROP_isSuperAdmin)));
          if (pProps.containsKey(UserAbstract.PROP_digestPwd))
            ((UserFs) vUser).hSetDigestPassword(pProps.get(UserAbstract.PROP_digestPwd));
          ((UserFs) vUser).hSetGroupProps(pProps);
        }
        vIsUpdated = false; // Creation
      } else {
        // With pwdOnCreateOnly, hSet receives a null password and the digest is not reapplied, so
        // settings reapplied at each startup can leave the credentials alone.
        String vPassword = (String) pProps.get(IUser.PROP_password);
        String vDigestPwd = (String) pProps.get(UserAbstract.PROP_digestPwd);
        if (Options.isTrue(pProps.get("pwdOnCreateOnly"))) {
          vPassword = null;
          vDigestPwd = null;
        }
        ((UserFs) vUser).hSet(pAccount, vPassword, (String) pProps.get(IUser.PROP_lastName),
            (String) pProps.get(IUser.PROP_firstName), (String) pProps.get(IUser.PROP_email), Options.isTrue(pProps.get(IUser.PROP_isDisabled)));
        if (pProps.containsKey(IUserRolable.PROP_grantedRoles))
          ((UserFs) vUser).hSetRole((List<String>) pProps.get(IUserRolable.PROP_grantedRoles));
        if (pProps.containsKey(IUser.PROP_isSuperAdmin))
          ((UserFs) vUser).hSetIsSuperAdmin(Options.isTrue(pProps.get(IUser.PROP_isSuperAdmin)));
        if (vDigestPwd != null)
          ((UserFs) vUser).hSetDigestPassword(vDigestPwd);
        ((UserFs) vUser).hSetGroupProps(pProps);
        vIsUpdated = true; // Mise a jour
      }
    } catch (Exception e) {
      // On failure the exception is wrapped and xOnUserChanged is not called.
      throw LogMgr.wrapMessage(e, "Erreur lors de l'update de l'acteur");
    }
    // The third argument is true on creation.
    xOnUserChanged(pAccount, pProps, !vIsUpdated);
    return vIsUpdated;
  }

  /**
   * Returns true only when the account did not exist and updateUser took the creation path; for an
   * existing account, nothing is changed.
   */
  public synchronized boolean createUser(String pAccount, Map<String, Object> pProperties) {
    IUser vUser = getUser(pAccount);
    if (vUser != null) return false;
    return !updateUser(pAccount, pProperties);
  }

  public IUniverse getUniverse() {
    return fUniverse;
  }

  /**
   * Returns null when no source system has been set, and wraps any failure to obtain the start
   * node.
   */
  public ISrcNode getSourceUsers() {
    try {
      return (fSrcSystemUsers != null) ? fSrcSystemUsers.getStartSrcNode() : null;
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Getting sources for user manager failed.");
    }
  }

  public void setSrcSystemUsers(ISrcSystem pSrcSystemUsers) {
    fSrcSystemUsers = pSrcSystemUsers;
  }

  /**
   * Treats each child name under "ac" as an account, skipping empty names and names starting with
   * '.'. A failing entry is logged and skipped, and the flag is set even if some entries failed.
   */
  protected void xLoadUsers() {
    if (fUsers == null) init();
    assert Thread.holdsLock(this);
    List<?> vFils = SrcFeaturePaths.findContentByPath(getSourceUsers(), "ac", false).listChildrenNames(null, 2);
    for (int i = 0; i < vFils.size(); i++) {
      String vID = null;
      try {
        vID = (String) vFils.get(i);
        if (vID.length() > 0 && vID.charAt(0) != '.') {
          xLoadUser(vID);
        }
      } catch (Exception e) {
        LogMgr.publishException(e, "Erreur pour charger le userFS '" + vID + "'.");
      }
    }
    fAllUsersLoaded = true;
  }

  protected IUser xCreateUser(String pCodeActeur) throws Exception {
    return UserFs.wCreate(this, pCodeActeur);
  }

  /**
   * Caches only users that were found.
   */
  protected IUser xLoadUser(String pAccount) {
    IUser vResult = UserFs.wLoad(this, pAccount);
    if (vResult != null)
      fUsers.put(pAccount, vResult);
    return vResult;
  }

  /**
   * Returns 0 when the version file does not exist. Otherwise the content must be digits only,
   * since Integer.parseInt rejects surrounding whitespace such as a trailing newline, and the
   * error is wrapped.
   */
  protected int getMigrationVersion() {
    ISrcContent versionFile = getSourceUsers().findContentByUri("/" + IUsersMigrator.Companion.getUSER_MIGRATION_VERSION());
    if (versionFile.getContentStatus() == -1) return 0;
    try (InputStreamReader reader = new InputStreamReader(versionFile.newInputStream(false))) {
      String versionStr = StreamUtils.buildString(reader);
      return versionStr != null ? Integer.parseInt(versionStr) : 0;
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Unable to read migration version");
    }
  }

  /**
   * Writes the bare decimal number with no newline, which is the form getMigrationVersion parses
   * back.
   */
  protected void setMigrationVersion(int pMigrationVersion) {
    ISrcContent versionFile = getSourceUsers().findContentByUri("/" + IUsersMigrator.Companion.getUSER_MIGRATION_VERSION());
    try (OutputStreamWriter writer = new OutputStreamWriter(versionFile.newOutputStream(false))) {
      writer.write(String.valueOf(pMigrationVersion));
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Unable to write migration version");
    }
  }
}

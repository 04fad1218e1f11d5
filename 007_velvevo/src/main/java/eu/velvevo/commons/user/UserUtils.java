/*
 * Helpers that read an IUser's properties and write them out as names, mail sets, JSON or CSV
 * rows. fillUserPropsDefault is the core: it walks the keys a collector still lacks, matching them
 * by identity against the IUser, IUserRolable and IUserGroupable constants, so keys must be the
 * canonical instances that UserProps produces. getProperty goes through UserProps and then this
 * method, while the CSV and JSON fillUserProps overloads let the user fill the collector itself
 * and then write one value per key in the collector's order.
 */
package eu.velvevo.commons.user;

import eu.velvevo.commons.syntax.csv.CsvSerializer;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.commons.util.lang.ScException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class UserUtils {
  /**
   * "authMethod" has no branch of its own in fillUserPropsDefault, so it is read through
   * getExtendedProperty.
   */
  public static String[] USERPROPS_DEFAULT = { IUser.PROP_account, IUser.PROP_userType, IUser.PROP_nickNames, IUser.PROP_lastName, IUser.PROP_firstName, IUser.PROP_groupName,
      IUser.PROP_email, "authMethod", IUser.PROP_isAnonymous, IUser.PROP_isSuperAdmin, IUser.PROP_isDeleted, IUser.PROP_isHidden, IUser.PROP_isReadOnly, IUser.PROP_isDisabled,
      IUserGroupable.PROP_groups, IUserRolable.PROP_grantedRoles, IUserRolable.PROP_refusedRoles, IUserRolable.PROP_inheritedRoles };

  /**
   * Unlike the default list, this holds password but none of the account, anonymous, super-admin,
   * deleted, hidden or read-only flags, and no inherited roles.
   */
  public static String[] USERPROPS_UPDATABLE = { IUser.PROP_userType, IUser.PROP_isDisabled, IUser.PROP_nickNames, IUser.PROP_lastName, IUser.PROP_firstName, IUser.PROP_groupName,
      IUser.PROP_email, "authMethod", IUser.PROP_password, IUserGroupable.PROP_groups, IUserRolable.PROP_grantedRoles, IUserRolable.PROP_refusedRoles };

  public static IUser getUserByNickOrAccount(String pNickOrAccount, IUserMgr pUserMgr) {
    if (pNickOrAccount == null) return null;
    IUsersSearchByNick vSearchUser = pUserMgr.getAdapted(IUsersSearchByNick.class);
    // When the manager adapts to nick search, its answer is returned as is, even null; getUser by
    // account is tried only when that adapter is absent.
    if (vSearchUser != null) return vSearchUser.getUserByNick(pNickOrAccount, true);
    return pUserMgr.getUser(pNickOrAccount);
  }

  public static Object getProperty(String pKey, IUser pUser) {
    if (pUser == null) return null;
    // With a '*'-separated pKey every listed key is filled, but only the first key's value is
    // returned: "email*account" gives the email.
    IDatasCollector vCollector = UserProps.newUserPropsCollector(pKey);
    fillUserPropsDefault(vCollector, pUser, pUser.getAdapted(IUserRolable.class), pUser.getAdapted(IUserGroupable.class));
    vCollector.startIterate();
    return vCollector.getData(vCollector.nextDataKey());
  }

  public static Long getAuthStamp(IUser pUser) {
    // authStamp wins when present; otherwise pwdDt is used, and null when neither is set.
    Long vStamp = (Long) pUser.getExtendedProperty(IUser.PROP_authStamp);
    if (vStamp != null) return vStamp;
    return (Long) pUser.getExtendedProperty(IUser.PROP_pwdDt);
  }

  /**
   * Obtenir le nom complet à afficher d'un user (nom du groupe si le user est un groupe, sinon prénom et nom, à défaut l'account)
   */
  public static String getUserFullName(IUser pUser) {
    String vFullName;
    // For a group the group name is used even if the user has first or last names.
    if (pUser.getUserType() == IUser.EUserType.group)
      vFullName = pUser.getGroupName();
    else {
      vFullName = pUser.getFirstName();
      // Example: first "A", last "B" gives "A B"; first "" and last "B" gives "B"; first "A", last
      // null gives "A".
      if (vFullName != null && vFullName.length() > 0) {
        if (pUser.getLastName() != null) vFullName += " " + pUser.getLastName();
      } else
        vFullName = pUser.getLastName();
    }
    // An empty or null result, for a user or a group, falls back to the account.
    return vFullName != null && vFullName.length() > 0 ? vFullName : pUser.getAccount();
  }

  /**
   * Ajoute le nom complet du user, et s'il est un groupe le nom complet de ses membres.
   */
  public static Set<String> getUserFullNames(Set<String> pSetToFill, IUser pUser, IUserMgr pMgr) {
    // A null set is replaced by a new one, so callers must use the returned set.
    if (pSetToFill == null) pSetToFill = new HashSet<>();
    if (pUser != null) {
      pSetToFill.add(UserUtils.getUserFullName(pUser));
      if (pUser.getUserType() == IUser.EUserType.group) {
        // Member names are added only when the manager is given and adapts to IUsersBrowser;
        // otherwise only the group's own name is added.
        IUsersBrowser vBrowser = pMgr != null ? pMgr.getAdapted(IUsersBrowser.class) : null;
        if (vBrowser != null) {
          Iterator<IUser> vIt = vBrowser.listUsers(null, new String[] { pUser.getAccount() }, true);
          while (vIt.hasNext())
            pSetToFill.add(UserUtils.getUserFullName(vIt.next()));
        }
      }
    }
    return pSetToFill;
  }

  /**
   * Ajoute l'email du user, et s'il est un groupe tous les emails des membres, sauf ceux des comptes de pExcludes (null : aucun).
   */
  public static Set<String> getMails(Set<String> pSetToFill, IUser pUser, Set<String> pExcludes, IUserMgr pMgr) {
    if (pSetToFill == null) pSetToFill = new HashSet<>();
    if (pUser != null) {
      String vEmail = pUser.getEmail();
      // Empty emails are skipped, and pExcludes is checked against accounts, not email addresses,
      // for the group itself as for each member.
      if (vEmail != null && vEmail.length() > 0 && (pExcludes == null || !pExcludes.contains(pUser.getAccount()))) pSetToFill.add(vEmail);
      if (pUser.getUserType() == IUser.EUserType.group) {
        IUsersBrowser vBrowser = pMgr != null ? pMgr.getAdapted(IUsersBrowser.class) : null;
        if (vBrowser != null) {
          Iterator<IUser> vIt = vBrowser.listUsers(null, new String[] { pUser.getAccount() }, true);
          while (vIt.hasNext()) {
            IUser vMember = vIt.next();
            vEmail = vMember.getEmail();
            if (vEmail != null && vEmail.length() > 0 && (pExcludes == null || !pExcludes.contains(vMember.getAccount()))) pSetToFill.add(vEmail);
          }
        }
      }
    }
    return pSetToFill;
  }

  /**
   * Désactivé sans date de fin (une désactivation temporaire, après trop d'essais, en a une).
   */
  public static boolean isPermanentDisabled(IUser pUser) {
    // Example: a disabled user whose end date is Long.MAX_VALUE, or is missing or not a Long,
    // counts as permanent; any other Long end date returns false.
    if (!pUser.isDisabled()) return false;
    Object vEndDt = pUser.getExtendedProperty(IUser.PROP_disabledEndDt);
    return !(vEndDt instanceof Long) || (Long) vEndDt == Long.MAX_VALUE;
  }

  /**
   * Remplit un collector à partir d'un user et de ses interfaces de rôle et de groupe.
   */
  public static void fillUserPropsDefault(IDatasCollector pCollector, IUser pUser, IUserRolable pUserRolable, IUserGroupable pUserGroupable) {
    // startIterate is called first so the walk covers every key; keys already filled are not
    // visited.
    pCollector.startIterate();
    String vPropKey;
    // Keys are compared with ==, so an equal but non-canonical string never matches a branch and
    // falls through to getExtendedProperty.
    while ((vPropKey = pCollector.nextUnfilledDataKey()) != null) {
      if (vPropKey == IUser.PROP_account) {
        pCollector.setData(IUser.PROP_account, pUser.getAccount());
      } else if (vPropKey == IUser.PROP_userType) {
        pCollector.setData(IUser.PROP_userType, pUser.getUserType());
      } else if (vPropKey == IUser.PROP_nickNames) {
        pCollector.setData(IUser.PROP_nickNames, pUser.getNickNames());
      } else if (vPropKey == IUser.PROP_nickOrAccount) {
        pCollector.setData(IUser.PROP_nickOrAccount, pUser.getNickOrAccount());
      } else if (vPropKey == IUser.PROP_lastName) {
        pCollector.setData(IUser.PROP_lastName, pUser.getLastName());
      } else if (vPropKey == IUser.PROP_firstName) {
        pCollector.setData(IUser.PROP_firstName, pUser.getFirstName());
      } else if (vPropKey == IUser.PROP_groupName) {
        pCollector.setData(IUser.PROP_groupName, pUser.getGroupName());
      } else if (vPropKey == IUser.PROP_email) {
        pCollector.setData(IUser.PROP_email, pUser.getEmail());
      } else if (vPropKey == IUser.PROP_isAnonymous) {
        // Flags are stored as TRUE or null, never FALSE, so the JSON writer, which skips nulls,
        // only shows set flags.
        pCollector.setData(IUser.PROP_isAnonymous, pUser.isAnonymous() ? Boolean.TRUE : null);
      } else if (vPropKey == IUser.PROP_isSuperAdmin) {
        pCollector.setData(IUser.PROP_isSuperAdmin, pUser.isSuperAdmin() ? Boolean.TRUE : null);
      } else if (vPropKey == IUser.PROP_isDisabled) {
        pCollector.setData(IUser.PROP_isDisabled, pUser.isDisabled() ? Boolean.TRUE : null);
      } else if (vPropKey == IUser.PROP_isDeleted) {
        pCollector.setData(IUser.PROP_isDeleted, pUser.isDeleted() ? Boolean.TRUE : null);
      } else if (vPropKey == IUser.PROP_isHidden) {
        pCollector.setData(IUser.PROP_isHidden, pUser.isHidden() ? Boolean.TRUE : null);
      } else if (vPropKey == IUser.PROP_isReadOnly) {
        pCollector.setData(IUser.PROP_isReadOnly, pUser.isReadOnly() ? Boolean.TRUE : null);
      } else if (vPropKey == IUserRolable.PROP_grantedRoles) {
        // Without a role adapter no data is set for this key.
        if (pUserRolable != null) {
          Collection<String> vRoles = pUserRolable.getGrantedRoles();
          // Empty role collections are stored as null, so they are omitted from JSON like unset
          // flags.
          pCollector.setData(IUserRolable.PROP_grantedRoles, vRoles.isEmpty() ? null : vRoles);
        }
      } else if (vPropKey == IUserRolable.PROP_refusedRoles) {
        if (pUserRolable != null) {
          Collection<String> vRoles = pUserRolable.getRefusedRoles();
          pCollector.setData(IUserRolable.PROP_refusedRoles, vRoles.isEmpty() ? null : vRoles);
        }
      } else if (vPropKey == IUserRolable.PROP_inheritedRoles) {
        if (pUserRolable != null) {
          Collection<String> vRoles = pUserRolable.getInheritedRoles();
          pCollector.setData(IUserRolable.PROP_inheritedRoles, vRoles.isEmpty() ? null : vRoles);
        }
      } else if (vPropKey == IUserGroupable.PROP_groups) {
        if (pUserGroupable != null) {
          List<String> vGroups = pUserGroupable.getGroups();
          pCollector.setData(IUserGroupable.PROP_groups, vGroups.isEmpty() ? null : vGroups);
        }
      } else if (vPropKey == IUserGroupable.PROP_flattenedGroups) {
        if (pUserGroupable != null) {
          // Flattened groups are passed through even when empty, unlike the groups list.
          pCollector.setData(IUserGroupable.PROP_flattenedGroups, pUserGroupable.getFlattenedGroups());
        }
      } else {
        // Any unlisted key, including "authMethod", is read as an extended property.
        pCollector.setData(vPropKey, pUser.getExtendedProperty(vPropKey));
      }
    }
  }

  /**
   * Permet d'écrire les propriétés de base d'un user dans un flux JSON.
   */
  public static void writeBasePropertiesToJson(IUser pUser, IJsonSerializer pSerializer, Object... pOptions) throws Exception {
    // Writes a fixed set of properties straight to the serializer, without a collector: account,
    // nickNames if any, userType, then fields that depend on the type.
    String vAccount = pUser.getAccount();
    pSerializer.key(IUser.PROP_account);
    pSerializer.valString(vAccount);
    List<String> vNickNames = pUser.getNickNames();
    if (vNickNames != null && !vNickNames.isEmpty()) {
      pSerializer.key(IUser.PROP_nickNames).startArray();
      for (String vNickName : vNickNames) {
        pSerializer.valString(vNickName);
      }
      pSerializer.endArray();
    }

    pSerializer.key(IUser.PROP_userType);
    pSerializer.valString(pUser.getUserType());
    // Any type other than group or user throws after account, nickNames and userType are already
    // written, leaving a partial object in the stream.
    switch (pUser.getUserType()) {
    case group:
      pSerializer.key(IUser.PROP_groupName);
      pSerializer.valString(pUser.getGroupName());
      break;
    case user:
      if (pUser.getLastName() != null) {
        pSerializer.key(IUser.PROP_lastName);
        pSerializer.valString(pUser.getLastName());
      }
      if (pUser.getFirstName() != null) {
        pSerializer.key(IUser.PROP_firstName);
        pSerializer.valString(pUser.getFirstName());
      }
      if (pUser.isSuperAdmin()) {
        pSerializer.key(IUser.PROP_isSuperAdmin);
        pSerializer.valBoolean(true);
      }
      if (pUser.isAnonymous()) {
        pSerializer.key(IUser.PROP_isAnonymous);
        pSerializer.valBoolean(true);
      }
      break;
    default:
      throw new ScException("Type unknown.");
    }
    // Email is written only when not null, and the flags below only when true.
    if (pUser.getEmail() != null) {
      pSerializer.key(IUser.PROP_email);
      pSerializer.valString(pUser.getEmail());
    }
    if (pUser.isDisabled()) {
      pSerializer.key(IUser.PROP_isDisabled);
      pSerializer.valBoolean(true);
    }
    if (pUser.isDeleted()) {
      pSerializer.key(IUser.PROP_isDeleted);
      pSerializer.valBoolean(true);
    }
    if (pUser.isHidden()) {
      pSerializer.key(IUser.PROP_isHidden);
      pSerializer.valBoolean(true);
    }
    if (pUser.isReadOnly()) {
      pSerializer.key(IUser.PROP_isReadOnly);
      pSerializer.valBoolean(true);
    }
  }

  /**
   * Ecriture des propriétés d'un user sur une ligne CSV : une colonne par clé du collector, dans son ordre.
   */
  public static void fillUserProps(IUser pUser, CsvSerializer pCsvWriter, IDatasCollector pCollector) throws Exception {
    // The user fills the collector itself, so its own fillUserProps decides how each key is
    // resolved.
    pUser.fillUserProps(pCollector);
    pCollector.startIterate();
    for (String vKey = pCollector.nextDataKey(); vKey != null; vKey = pCollector.nextDataKey()) {
      // Null values are written too, so each key yields exactly one column and the row stays
      // aligned with the collector's key order.
      pCsvWriter.val(pCollector.getData(vKey));
    }
  }

  /**
   * Ecriture des propriétés d'un user dans un flux JSON.
   */
  public static void fillUserProps(IUser pUser, IJsonSerializer pJsonWriter, IDatasCollector pCollector) {
    pUser.fillUserProps(pCollector);
    pJsonWriter.startObject();
    pCollector.startIterate();
    for (String vKey = pCollector.nextDataKey(); vKey != null; vKey = pCollector.nextDataKey()) {
      Object vValue = pCollector.getData(vKey);
      // Null values are skipped, so unset flags and empty role or group lists do not appear in the
      // object.
      if (vValue != null) pJsonWriter.key(vKey).val(vValue);
    }
    pJsonWriter.endObject();
  }
}

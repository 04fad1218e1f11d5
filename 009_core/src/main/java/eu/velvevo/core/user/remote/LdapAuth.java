/*
 * Checks an account and password against an LDAP directory through JNDI, in one of two modes
 * chosen by the setter called last. In DN mode the account is put into a DN pattern, and a direct
 * bind with the password decides. In search mode the context binds with an optional service
 * principal and runs a filter search for the account. Unless fSearchCheckAuth is off, it then
 * rebinds as the first entry found, using the user's password. Connection settings come from
 * setEnvContext, called directly or from a strongbox entry that is re-read on each change.
 */
package eu.velvevo.core.user.remote;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.core.service.strongbox.StrongboxEntry;
import eu.velvevo.core.universe.IUniverse;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.Rdn;

import kotlin.Unit;

public class LdapAuth {

  public static TracePoint sTrace = TraceMgr.register(LdapAuth.class.getName());

  protected static final int AUTHMODE_DN = 1;
  protected static final int AUTHMODE_SEARCH = 2;

  String fContextFactory = "com.sun.jndi.ldap.LdapCtxFactory";

  protected String fContextProviderUrl = null;
  protected String fContextSecurityAuth = "simple";
  /**
   * Selects the path taken by checkUser. Every pattern or scope setter switches it, so the last
   * one called wins.
   */
  protected int fAuthMode = AUTHMODE_DN;
  // DN mode
  protected String fDnPattern = null;
  // Search mode
  protected MessageFormat fSearchPattern = null;
  protected MessageFormat fSearchBase = null;
  /**
   * Principal and credentials are used only for the search bind; DN mode never reads them.
   */
  protected String fSearchPrincipal = null;
  protected String fSearchCredential = null;
  protected SearchControls fSearchControls = null;
  /**
   * When false, finding the account by search is enough to succeed, whatever the password, even an
   * empty one.
   */
  protected boolean fSearchCheckAuth = true;
  protected StrongboxEntry fStrongbox = null;

  /**
   * Returns true when the account is accepted, and false when it is not found or its own
   * credentials are rejected. Other directory errors, including a rejected service bind in search
   * mode, are thrown wrapped.
   */
  public boolean checkUser(String pAccount, String pPassword) {
    return (fAuthMode == AUTHMODE_DN) ? xCheckUserByDn(pAccount, pPassword) : xCheckUserBySearch(pAccount, pPassword);
  }

  protected boolean xCheckUserBySearch(String pRemoteAcccount, String pPassword) {
    StringBuilder vLog = null;
    if (sTrace.isEnabled()) {
      vLog = PoolBuffers.popStringBuilder();
      vLog.append("LDAP-checkUserBySearch\n");
    }
    try {
      // hypothèse le search se fait bien en mode request simple
      Hashtable<String, Object> vEnvContext = new Hashtable<>();
      // valeurs échappées pour la base de recherche (DN)
      Object[] vParams = new Object[] { xEscapeDnValue(pRemoteAcccount), xEscapeDnValue(pPassword) };
      // valeurs échappées pour le filtre de recherche
      Object[] vFilterParams = new Object[] { xEscapeFilterValue(pRemoteAcccount), xEscapeFilterValue(pPassword) };
      // Example: with pattern (uid={0}) and account a*b the filter becomes (uid=a\2ab), so the
      // star cannot act as a wildcard.
      String vSearch = fSearchPattern.format(vFilterParams); // ex: (UID=pRemoteAcccount)
      // With no base pattern the search runs from the context named by the provider URL, given as
      // the empty name.
      String vBaseName = (fSearchBase != null) ? fSearchBase.format(vParams) : ""; // ex: uid={0},ou=personnes,ou=employes
      vEnvContext.put(Context.INITIAL_CONTEXT_FACTORY, fContextFactory);
      vEnvContext.put(Context.PROVIDER_URL, fContextProviderUrl);
      if (vLog != null) {
        vLog.append(Context.PROVIDER_URL).append(": ").append(fContextProviderUrl).append("\n");
      }
      vEnvContext.put(Context.SECURITY_AUTHENTICATION, fContextSecurityAuth);
      if (vLog != null) {
        vLog.append(Context.SECURITY_AUTHENTICATION).append(": ").append(fContextSecurityAuth).append("\n");
      }
      // si pas de compte permettant la recherche le mode search ne peut fonctionner
      if (fSearchPrincipal != null && !fSearchPrincipal.isEmpty()) {
        vEnvContext.put(Context.SECURITY_PRINCIPAL, fSearchPrincipal);
        if (vLog != null) {
          vLog.append(Context.SECURITY_PRINCIPAL).append(": ").append(fSearchPrincipal).append("\n");
        }
        // Credentials are only sent together with a principal; a principal without credentials is
        // passed alone.
        if (fSearchCredential != null && !fSearchCredential.isEmpty()) {
          vEnvContext.put(Context.SECURITY_CREDENTIALS, fSearchCredential);
          if (vLog != null) {
            vLog.append(Context.SECURITY_CREDENTIALS).append(": ****** \n");
          }
        }
      }
      // Creating the context performs the service bind, so bad service credentials throw here and
      // reach the outer catch instead of giving false.
      InitialLdapContext vCtx = new InitialLdapContext(vEnvContext, null);
      try {
        if (vLog != null) {
          vLog.append(Context.SECURITY_CREDENTIALS).append("Search");
          if (fSearchControls != null) {
            vLog.append(" (with scope: ");
            switch (fSearchControls.getSearchScope()) {
              case SearchControls.OBJECT_SCOPE:
                vLog.append("OBJECT");
                break;
              case SearchControls.ONELEVEL_SCOPE:
                vLog.append("ONELEVEL");
                break;
              case SearchControls.SUBTREE_SCOPE:
                vLog.append("SUBTREE");
                break;
              default:
                vLog.append(fSearchControls.getSearchScope());
            }
            vLog.append(")");
          }
          vLog.append(": ").append(vSearch).append('\n');
        }
        // A null fSearchControls makes JNDI use default controls, which search one level.
        NamingEnumeration<SearchResult> vRes = vCtx.search(vBaseName, vSearch, fSearchControls);
        if (vRes != null) {
          try {
            // Only the first result is considered; further matches for the same filter are
            // ignored.
            if (vRes.hasMore()) {
              if (vLog != null) {
                vLog.append("\n=> dn user found\n");
              }
              if (!fSearchCheckAuth) {
                if (vLog != null) {
                  vLog.append("\n=> auth for this dn user OK\n");
                }
                return true;
              } else {
                if (vLog != null) {
                  vLog.append("Check password for this user:\n");
                }
                SearchResult vSearchResult = vRes.next();
                String vUserDn = vSearchResult.getName();
                // Name est un nom relatif dans le contexte de vBaseName il faut une dn absolue pour pouvoir l'utiliser à nouveau dans un env context
                if (!vBaseName.isEmpty()) {
                  // Example: name uid=jdoe under base ou=people gives uid=jdoe,ou=people, while an
                  // empty name means the base entry itself matched.
                  vUserDn = vUserDn.isEmpty() ? vBaseName : vUserDn + "," + vBaseName;
                }
                // An empty password is refused before the rebind because LDAP treats a simple bind
                // with an empty password as unauthenticated, which a server may accept without
                // checking anything.
                if (pPassword == null || pPassword.isEmpty()) {
                  if (vLog != null) {
                    vLog.append("\n=> auth for this dn user FAILED\n");
                  }
                  return false;
                }
                // The same context is reused: its environment is switched to the user's DN and
                // password, and reconnect performs the new bind.
                vCtx.addToEnvironment(Context.SECURITY_PRINCIPAL, vUserDn);
                vCtx.addToEnvironment(Context.SECURITY_CREDENTIALS, pPassword.getBytes());
                if (vLog != null) {
                  vLog.append(Context.SECURITY_PRINCIPAL).append(": ").append(vUserDn).append("\n");
                  vLog.append(Context.SECURITY_CREDENTIALS).append(": ****** \n");
                }
                try {
                  // Verifie les informations de connection, lance un AuthenticationException si echec
                  vCtx.reconnect(null);
                  if (vLog != null) {
                    vLog.append("\n=> auth for this dn user OK\n");
                  }
                  return true;
                } catch (AuthenticationException e) {
                  if (vLog != null) {
                    vLog.append("\n=> auth for this dn user FAILED\n");
                  }
                  return false;
                }
              }
            }
            if (vLog != null) {
              vLog.append("\n=> dn user NOT FOUND\n");
            }
          } finally {
            // The nested finally blocks close the enumeration and then the context on every path,
            // including the early returns above.
            vRes.close();
          }
        }
        return false;
      } finally {
        vCtx.close();
      }
    } catch (Exception e) {
      if (vLog != null) {
        vLog.append("[FAILED]: ").append(e.getMessage());
      }
      // Any failure other than a rejected user bind is rethrown with a generic message: an
      // unreachable server, a bad filter or a rejected service bind.
      throw LogMgr.wrapMessage(e, "Echec à la connection LDAP.");
    } finally {
      if (vLog != null) {
        // Publishing in finally also hands the pooled buffer back, whether the method returns or
        // throws.
        sTrace.publishDebug(PoolBuffers.getStringAndFreeStringBuilder(vLog));
      }
    }
  }

  /**
   * Echappe les caractères spéciaux d'une valeur insérée dans un filtre LDAP.
   */
  protected static String xEscapeFilterValue(String pValue) {
    // Example: a(b)* becomes a\28b\29\2a. Null is returned unchanged, and MessageFormat then
    // prints it as the text null.
    if (pValue == null) {
      return null;
    }
    StringBuilder vSb = new StringBuilder(pValue.length());
    for (int i = 0; i < pValue.length(); i++) {
      char vChar = pValue.charAt(i);
      switch (vChar) {
        case '\\':
          vSb.append("\\5c");
          break;
        case '*':
          vSb.append("\\2a");
          break;
        case '(':
          vSb.append("\\28");
          break;
        case ')':
          vSb.append("\\29");
          break;
        case '\0':
          vSb.append("\\00");
          break;
        default:
          vSb.append(vChar);
      }
    }
    return vSb.toString();
  }

  /**
   * Echappe les caractères spéciaux d'une valeur insérée dans un DN LDAP.
   */
  protected static String xEscapeDnValue(String pValue) {
    if (pValue == null) {
      return null;
    }
    // Rdn.escapeValue backslash-escapes DN separators, so an account such as a,b becomes a\,b and
    // cannot add an extra RDN.
    return Rdn.escapeValue(pValue);
  }

  protected boolean xCheckUserByDn(String pRemoteAcccount, String pPassword) {
    StringBuilder vLog = null;
    if (sTrace.isEnabled()) {
      vLog = PoolBuffers.popStringBuilder();
      vLog.append("LDAP-checkUserByDn\n");
    }
    // An empty password is refused up front, for the same reason as in search mode. The trace is
    // published here because this return comes before the try whose finally would do it.
    if (pPassword == null || pPassword.isEmpty()) {
      if (vLog != null) {
        vLog.append("\n=> auth FAILED\n");
        sTrace.publishDebug(PoolBuffers.getStringAndFreeStringBuilder(vLog));
      }
      return false;
    }
    // Only the first {0} is replaced, and by hand rather than through MessageFormat, so the
    // pattern must contain it; the +3 skips the placeholder. Example: uid={0},ou=people with
    // account a,b gives uid=a\,b,ou=people.
    int vIdxUser = fDnPattern.indexOf("{0}");
    StringBuilder vDnSb = PoolBuffers.popStringBuilder();
    vDnSb.append(fDnPattern, 0, vIdxUser).append(xEscapeDnValue(pRemoteAcccount)).append(fDnPattern.substring(vIdxUser + 3));
    // Création d'un contexte d'authentification
    Hashtable<String, Object> vEnvContext = new Hashtable<>();
    vEnvContext.put(Context.INITIAL_CONTEXT_FACTORY, fContextFactory);
    vEnvContext.put(Context.PROVIDER_URL, fContextProviderUrl);
    vEnvContext.put(Context.SECURITY_AUTHENTICATION, fContextSecurityAuth);
    String vPrincipal = PoolBuffers.getStringAndFreeStringBuilder(vDnSb);
    vEnvContext.put(Context.SECURITY_PRINCIPAL, vPrincipal);
    // The password is sent as bytes taken from the platform default charset.
    vEnvContext.put(Context.SECURITY_CREDENTIALS, pPassword.getBytes());
    if (vLog != null) {
      vLog.append(Context.PROVIDER_URL).append(": ").append(fContextProviderUrl).append("\n");
      vLog.append(Context.SECURITY_AUTHENTICATION).append(": ").append(fContextSecurityAuth).append("\n");
      vLog.append(Context.SECURITY_PRINCIPAL).append(": ").append(vPrincipal).append("\n");
      vLog.append(Context.SECURITY_CREDENTIALS).append(": ******\n");
    }
    try {
      // Verifie les informations de connection, lance un AuthenticationException si echec
      InitialDirContext vCtx = new InitialDirContext(vEnvContext);
      // The bind happens while the context is created, so the context is closed at once; nothing
      // is read from the directory.
      vCtx.close();
      if (vLog != null) {
        vLog.append("\n=> auth OK\n");
      }
      return true;
    } catch (AuthenticationException e) {
      if (vLog != null) {
        vLog.append("\n=> auth FAILED\n");
      }
      return false;
    } catch (Exception e) {
      if (vLog != null) {
        vLog.append("[FAILED]: ").append(e.getMessage());
      }
      throw LogMgr.wrapMessage(e, "Echec à la connection LDAP.");
    } finally {
      if (vLog != null) {
        sTrace.publishDebug(PoolBuffers.getStringAndFreeStringBuilder(vLog));
      }
    }
  }

  public void setSearchCheckAuth(Boolean pVal) {
    fSearchCheckAuth = pVal;
  }

  /**
   * Switches to search mode and creates the controls on first use. oneLevel, subtree and object
   * map to the JNDI scopes, while null or any other text falls back to one level.
   */
  public void setSearchScope(String pScope) {
    fAuthMode = AUTHMODE_SEARCH;
    if (fSearchControls == null) {
      fSearchControls = new SearchControls();
    }
    if (pScope == null) {
      fSearchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
    } else if (pScope.equals("oneLevel")) {
      fSearchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
    } else if (pScope.equals("subtree")) {
      fSearchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    } else if (pScope.equals("object")) {
      fSearchControls.setSearchScope(SearchControls.OBJECT_SCOPE);
    } else {
      fSearchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
    }
  }

  /**
   * Switches to search mode. The pattern may use {0} for the DN-escaped account and {1} for the
   * DN-escaped password.
   */
  public void setSearchBaseNamePattern(String pPattern) {
    fAuthMode = AUTHMODE_SEARCH;
    fSearchBase = new MessageFormat(pPattern);
  }

  /**
   * Switches to search mode; {0} and {1} receive the filter-escaped account and password.
   */
  public void setSearchPattern(String pPattern) {
    fAuthMode = AUTHMODE_SEARCH;
    fSearchPattern = new MessageFormat(pPattern);
  }

  /**
   * Switches back to DN mode, so calling it after a search setter leaves the search settings
   * unused.
   */
  public void setDnPattern(String pDnPattern) {
    fAuthMode = AUTHMODE_DN;
    fDnPattern = pDnPattern;
  }

  /**
   * Maps a JNDI environment key to its field, and keys other than these five are ignored.
   */
  public void setEnvContext(String pKey, String pValue) {
    if (pKey.equals(Context.INITIAL_CONTEXT_FACTORY)) {
      fContextFactory = pValue;
      return;
    }
    if (pKey.equals(Context.PROVIDER_URL)) {
      fContextProviderUrl = pValue;
      return;
    }
    if (pKey.equals(Context.SECURITY_AUTHENTICATION)) {
      fContextSecurityAuth = pValue;
      return;
    }
    if (pKey.equals(Context.SECURITY_PRINCIPAL)) {
      fSearchPrincipal = pValue;
      return;
    }
    if (pKey.equals(Context.SECURITY_CREDENTIALS)) {
      fSearchCredential = pValue;
      return;
    }
  }

  public StrongboxEntry getStrongbox() {
    return fStrongbox;
  }

  public void setStrongbox(StrongboxEntry pStrongbox) {
    fStrongbox = pStrongbox;
  }

  /**
   * Does nothing without an entry. Otherwise it initialises the entry with the universe, registers
   * readStrongbox for later changes, then applies the current values once.
   */
  public void initStrongbox(IUniverse pUniverse) {
    if (fStrongbox != null) {
      fStrongbox.initSvc(pUniverse);
      fStrongbox.onChange(this::readStrongbox);
      readStrongbox();
    }
  }

  protected Unit readStrongbox() {
    // Unavailable or empty entries leave the current settings as they are. Values are cast to
    // String, so a value of another type throws ClassCastException.
    if (fStrongbox.getAvailable()) {
      Map<String, Object> vEntry = fStrongbox.getEntry();
      if (vEntry != null) {
        for (Map.Entry<String, Object> vData : vEntry.entrySet()) {
          setEnvContext(vData.getKey(), (String) vData.getValue());
        }
      }
    }
    return null;
  }

}

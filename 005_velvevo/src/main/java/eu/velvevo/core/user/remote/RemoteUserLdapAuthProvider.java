/*
 * Checks a user's account and password against an LDAP directory through JNDI and records the
 * outcome on the cached remote data. In DN mode it builds the user's DN from a pattern and binds
 * with it directly. In search mode it binds with an optional service account, finds the user's
 * entry with a filter and, unless that check is disabled, rebinds as that entry with the user's
 * password. initFromXml maps configuration elements onto the setters, and any search setting
 * switches the mode to search. loadFromRemote then dispatches on that mode.
 */
package eu.velvevo.core.user.remote;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUsersUpdater;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.Rdn;

import org.xml.sax.Attributes;

public class RemoteUserLdapAuthProvider extends RemoteUserProvider<InputStream> {
  
  protected static final int AUTHMODE_DN = 1;
  protected static final int AUTHMODE_SEARCH = 2;
  
  /**
   * Default JNDI environment values, each of which setEnvContext can replace.
   */
  protected String fContextFactory = "com.sun.jndi.ldap.LdapCtxFactory";
  protected String fContextProviderUrl = null;
  protected String fContextSecurityAuth = "simple";
  protected String fLastNameAttr = "sn";
  protected String fFirstNameAttr = "givenName";
  protected String fDisplayNameAttr = "displayName";
  protected String fEmailAttr = "mail";
  
  // Authentification par DN par defaut, les parametres de recherche basculent en mode recherche.
  protected int fAuthMode = AUTHMODE_DN;
  
  // Mode DN : pattern du DN de l'utilisateur ({0} = compte).
  protected String fDnPattern = null;
  // Mode recherche : filtre et base de recherche ({0} = compte).
  protected MessageFormat fSearchPattern = null;
  protected MessageFormat fSearchBase = null;
  // Compte utilise pour effectuer la recherche.
  protected String fSearchPrincipal = null;
  protected String fSearchCredential = null;
  protected SearchControls fSearchControls = null;
  /**
   * When false, search mode accepts the user as soon as the filter matches anything, without
   * binding with the user's password.
   */
  protected boolean fSearchCheckAuth = true;
  
  public void setSearchCheckAuth(Boolean pVal) {
    fSearchCheckAuth = pVal;
  }
  
  /**
   * A null or unknown scope name falls back to one-level search, the same as oneLevel.
   */
  public void setSearchScope(String pScope) {
    fAuthMode = AUTHMODE_SEARCH;
    if (fSearchControls == null ) {
      fSearchControls = new SearchControls();
    }
    if (pScope == null ) {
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

  public void setSearchBaseNamePattern(String pPattern) {
    fAuthMode = AUTHMODE_SEARCH;
    fSearchBase = new MessageFormat(pPattern);
  }
  
  public void setSearchPattern(String pPattern) {
    fAuthMode = AUTHMODE_SEARCH;
    fSearchPattern = new MessageFormat(pPattern);
  }
  
  /**
   * Unlike the search setters, this does not change fAuthMode, so configuring any search setting
   * makes search mode win regardless of call order.
   */
  public void setDnPattern(String pDnPattern) {
    fDnPattern = pDnPattern;
  }
  
  /**
   * SECURITY_PRINCIPAL and SECURITY_CREDENTIALS given here form the service account used only for
   * the search bind. Keys other than the five handled ones are ignored.
   */
  public void setEnvContext(String pKey, String pValue) {
    if (pKey.equals(Context.INITIAL_CONTEXT_FACTORY)) {
      fContextFactory = pValue;
    } else if (pKey.equals(Context.PROVIDER_URL)) {
      fContextProviderUrl = pValue;
    } else if (pKey.equals(Context.SECURITY_AUTHENTICATION)) {
      fContextSecurityAuth = pValue;
    } else if (pKey.equals(Context.SECURITY_PRINCIPAL)) {
      fSearchPrincipal = pValue;
    } else if (pKey.equals(Context.SECURITY_CREDENTIALS)) {
      fSearchCredential = pValue;
    }
  }
  
  
  @Override
  protected void loadFromRemote(String pAccount, String pPassword, RemoteCachedDatas pDatas, IUser pUser, IUsersUpdater pUpdater, Object... pOptions) {
    String vRemoteAcccount = getRemoteAccount(pAccount);
    try {
      // A true result records the password as good along with the current time, and false marks it
      // wrong with cause invalidPassword. An exception, such as a connection error wrapped by the
      // check methods, is logged and reported as otherFailure without recording the password
      // either way.
      if( fAuthMode == AUTHMODE_DN ? xCheckUserByDn(vRemoteAcccount, pPassword) : xCheckUserBySearch(vRemoteAcccount, pPassword) ) {
        pDatas.onGoodPassword(pPassword, System.currentTimeMillis());
      } else {
        pDatas.onWrongPassword(pPassword);
        pDatas.setRemoteCause(IUser.EInvalidAuthCause.invalidPassword);
      }
    } catch(Exception e) {
      LogMgr.publishException(e);
      pDatas.setRemoteCause(IUser.EInvalidAuthCause.otherFailure);
    }
  }

  /** Echappe les caracteres speciaux d'une valeur inseree dans un filtre LDAP. */
  protected static String xEscapeFilterValue(String pValue) {
    if (pValue == null) {
      return null;
    }
    // Each special character becomes a backslash plus two hex digits, so a*b(c) becomes
    // a\2ab\28c\29. Null passes through as null.
    StringBuilder vSb = new StringBuilder(pValue.length());
    for (int i = 0; i < pValue.length(); i++) {
      char vChar = pValue.charAt(i);
      switch (vChar) {
        case '\\': vSb.append("\\5c"); break;
        case '*': vSb.append("\\2a"); break;
        case '(': vSb.append("\\28"); break;
        case ')': vSb.append("\\29"); break;
        case '\0': vSb.append("\\00"); break;
        default: vSb.append(vChar);
      }
    }
    return vSb.toString();
  }

  /** Echappe les caracteres speciaux d'une valeur inseree dans un DN LDAP. */
  private static String xEscapeDnValue(String pValue) {
    if (pValue == null) {
      return null;
    }
    // Rdn.escapeValue escapes characters that have meaning in a DN, so an account containing a
    // comma stays a single attribute value instead of adding DN components.
    return Rdn.escapeValue(pValue);
  }

  @SuppressWarnings("unchecked")
  protected boolean xCheckUserBySearch(String pRemoteAcccount, String pPassword) {
    try {
      Hashtable<String, Object> vEnvContext = new Hashtable<>();
      // The account fills {0} and the password fills {1} in both patterns, escaped with DN rules
      // for the base and filter rules for the filter. For example, base pattern ou={0},o=base with
      // account a,b gives ou=a\,b,o=base.
      Object vParams[] = new Object[] { xEscapeDnValue(pRemoteAcccount), xEscapeDnValue(pPassword) };
      String vSearch = fSearchPattern.format(new Object[] { xEscapeFilterValue(pRemoteAcccount), xEscapeFilterValue(pPassword) });
      // Without a base pattern, the search runs from the empty name, which is the context named by
      // the provider URL.
      String vBaseName = fSearchBase != null ? fSearchBase.format(vParams) : "";

      vEnvContext.put(Context.INITIAL_CONTEXT_FACTORY, fContextFactory);
      vEnvContext.put(Context.PROVIDER_URL, fContextProviderUrl);
      vEnvContext.put(Context.SECURITY_AUTHENTICATION, fContextSecurityAuth);
        
      // Service credentials are sent only when a principal is also given. Without a principal,
      // neither key is put into the environment.
      if (fSearchPrincipal != null && fSearchPrincipal.length() > 0) {
        vEnvContext.put(Context.SECURITY_PRINCIPAL, fSearchPrincipal);
        if (fSearchCredential != null && fSearchCredential.length() > 0) {
          vEnvContext.put(Context.SECURITY_CREDENTIALS, fSearchCredential);
        }
      }
        
      InitialLdapContext vCtx = new InitialLdapContext(vEnvContext, null);
      try {
        NamingEnumeration<SearchResult> vRes = vCtx.search(vBaseName, vSearch, fSearchControls);
        if( vRes != null ) {
          try {
            // Only the first match is considered, and any further results are ignored.
            if (vRes.hasMore()) {
              if (!fSearchCheckAuth) {
                return true;
              }
              SearchResult vSearchResult = vRes.next();
              // getName gives the entry's name relative to the search base, so the base is
              // appended to form the full DN used for the bind.
              String vUserDn = vSearchResult.getName();
              if(vBaseName != null && vBaseName.length() > 0 ) {
                vUserDn += "," + vBaseName;
              }
              
              // Un mot de passe vide provoquerait une connexion anonyme
              if (pPassword != null && pPassword.isEmpty()) {
                return false;
              }
              // The context already bound for the search is reused: swapping in the user's
              // principal and credentials and calling reconnect rebinds it as the user.
              vCtx.addToEnvironment(Context.SECURITY_PRINCIPAL, vUserDn);
              vCtx.addToEnvironment(Context.SECURITY_CREDENTIALS, pPassword.getBytes());
              
              // A rejected bind raises AuthenticationException, which is swallowed so control
              // falls through to return false. Other failures reach the outer handler and are
              // wrapped.
              try {
                // on reconnecte avec le DN et le mot de passe de l'utilisateur
                vCtx.reconnect(null);
                return true;
              }
              catch (AuthenticationException e) {
              }
            }
          } finally {
            vRes.close();
          }
        }
      }
      finally {
        // The results and the context are closed on every path, including the early returns.
        if (vCtx != null) {
          vCtx.close();
        }
      }
    } catch(Exception e) {
      throw LogMgr.wrapMessage(e, "Echec à la connection LDAP.");
    }
    
    return false;
  }
  
  @SuppressWarnings("unchecked")
  protected boolean xCheckUserByDn(String pRemoteAcccount, String pPassword) {
    // Un mot de passe vide provoquerait une connexion anonyme
    if (pPassword != null && pPassword.isEmpty()) {
      return false;
    }
    // fDnPattern must contain {0}. The account replaces that placeholder and vIdxUser + 3 skips
    // its three characters, so uid={0},ou=people with account acct gives uid=acct,ou=people.
    int vIdxUser = fDnPattern.indexOf("{0}");
    // The builder comes from a pool and goes back to it in getStringAndFreeStringBuilder when the
    // DN is read out.
    StringBuilder vDnSb = PoolBuffers.popStringBuilder();
    vDnSb.append(fDnPattern.substring(0, vIdxUser)).append(xEscapeDnValue(pRemoteAcccount)).append(fDnPattern.substring(vIdxUser + 3));
    
    Hashtable<String, Object> vEnvContext = new Hashtable<>();
    vEnvContext.put(Context.INITIAL_CONTEXT_FACTORY, fContextFactory);
    vEnvContext.put(Context.PROVIDER_URL, fContextProviderUrl);
    vEnvContext.put(Context.SECURITY_AUTHENTICATION, fContextSecurityAuth);
    vEnvContext.put(Context.SECURITY_PRINCIPAL, PoolBuffers.getStringAndFreeStringBuilder(vDnSb));
    vEnvContext.put(Context.SECURITY_CREDENTIALS, pPassword.getBytes());
    
    try {
      // Creating the context performs the bind, so success means the credentials were accepted and
      // the context can be closed at once.
      InitialDirContext vCtx = new InitialDirContext(vEnvContext);
      vCtx.close();
      return true;
    } catch(AuthenticationException e) {
      return false;
    } catch(Exception e) {
      throw LogMgr.wrapMessage(e, "Echec à la connection LDAP.");
    }
  }
  
  @Override
  public boolean initFromXml(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    String vKey, vValue;
    
    if("envContext" == pLocalName) {
      vKey = pAttributes.getValue("key");
      vValue = pAttributes.getValue("value");
      setEnvContext(vKey, vValue);
    } else if("authByDn" == pLocalName) {
      vValue = pAttributes.getValue("dnPattern");
      // Empty attributes are ignored, so the current settings stay in place.
      if(vValue != null && vValue.length() > 0) {
        setDnPattern(vValue);
      }
    } else if("authBySearch" == pLocalName) {
      vValue = pAttributes.getValue("searchPattern");
      if(vValue != null && vValue.length() > 0) {
        setSearchPattern(vValue);
      }
      vValue = pAttributes.getValue("baseNamePattern");
      if(vValue != null && vValue.length() > 0) {
        setSearchBaseNamePattern(vValue);
      }
      vValue = pAttributes.getValue("scope");
      if(vValue != null && vValue.length() > 0) {
        setSearchScope(vValue);
      }
      // Boolean.valueOf gives true only for true in any letter case, so any other value disables
      // the rebind check.
      vValue = pAttributes.getValue("checkAuthOnDnResult");
      if(vValue != null && vValue.length() > 0) {
        setSearchCheckAuth(Boolean.valueOf(vValue));
      }
      
    } else {
      // Elements not handled here go to the base provider, while handled ones return true.
      return super.initFromXml(pUri, pLocalName, pQName, pAttributes);
    }
    
    return true;
  }
}

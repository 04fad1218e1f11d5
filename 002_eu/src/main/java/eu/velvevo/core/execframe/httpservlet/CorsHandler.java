package eu.velvevo.core.execframe.httpservlet;

import eu.velvevo.commons.security.IRolesCurrentUser;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.user.UserWrapper;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.collections.ArrayUtils;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.service.IService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Gestion CORS.
 * <p>En général : si header Origin ou Access-Control-Request-Method absents => on ne fait rien.
 * 
 * <p>ATTENTION : classe non multithread.
 */
public class CorsHandler {

  public static final String HEADER_Origin = "Origin"; 
  
  public static final String HEADER_RequestMethod = "Access-Control-Request-Method";
  public static final String HEADER_RequestHeaders = "Access-Control-Request-Headers";
  public static final String HEADER_AllowOrigin = "Access-Control-Allow-Origin";
  public static final String HEADER_AllowCredentials = "Access-Control-Allow-Credentials";
  public static final String HEADER_AllowMethods = "Access-Control-Allow-Methods";
  public static final String HEADER_AllowHeaders = "Access-Control-Allow-Headers";
  public static final String HEADER_MaxAge = "Access-Control-Max-Age";
  public static final String HEADER_ExposeHeaders = "Access-Control-Expose-Headers";
  
  public static final String HEADER_Vary = "Vary";


  /* ****************************  Filtres **************************** */

  /** Filtre indiquant si le CORS s'applique ou pas en l'absence du header Origin */
  protected boolean fFilterNoOrigin;
  
  /** Filtre sur la méthode CORS utilisée. */
  protected String[] fFilterMethod;
  
  /** Filtre sur le header Origin : A appliquer pour que le CORS s'applique. */
  protected Set<String> fFilterOrigin;

  /** Filtre sur le header Origin : A appliquer pour que le CORS s'applique. */
  protected List<Pattern> fFilterOrigins;
  
  /**
   * Matches only on exact equality of the service code. A null path pattern accepts any residual
   * path; otherwise the whole path must match.
   */
  protected static class FilterSvc {
    public String fCode;
    public Pattern fResidualPathPattern;
    public FilterSvc(String pSvcCode, Pattern pResidualPathPattern) {
      fCode = pSvcCode;
      fResidualPathPattern = pResidualPathPattern;
    }
    public boolean match(String pSvcCode, String pResidualPath) {
      if (!pSvcCode.equals(fCode)) return false;
      if (fResidualPathPattern != null) {
        if (!fResidualPathPattern.matcher(pResidualPath).matches()) return false;
      }
      return true;
    }
  }
  /** Filtre sur le svccode et residualpath */
  protected List<FilterSvc> fFilterSvc;
  
  
  /* ****************************  Preflight config **************************** */
  
  protected boolean fAlllowCredentials;
  protected String fPreflightMethods;
  protected boolean fPreflightMethodsAuto;
  protected String fPreflightHeaders;
  protected boolean fPreflightHeadersAuto;
  protected String fPreflightMaxAge;
  
  /* ****************************  Manipulation de l'origin response **************************** */
  
  protected boolean fResponseForceOrigin;
  /** Origin de la réponse (ie <code>Access-Control-Allow-Origin</code>). Par défaut (*), mais peut être personnalisé (ou issus d'une liste) */
  protected String fResponseOrigin = "*";
  
  /* ****************************  Manipulation de la response **************************** */
  
  protected String fExposeHeaders;
  
  
  /* ****************************  Manipulation de l'user **************************** */
  
  /** Si != null, lorsqu'un user est connecté, ses rôles sont étendus lorsque le CORS s'applique. */
  protected String[] fUserRolesToAdd;
 
  
  /* ****************************  Methodes **************************** */
  
  /**
   * Gère une demande de preflight CORS OPTIONS :
   * <ul>
   * <li>si filtres rejetés : retourne false immédiatement.</li>
   * <li>Sinon, va ajouter des parametres CORS dans la réponse.</li>
   * </ul>
   * <p>Le headermust indiquer :<ul>
   * <li>"Access-Control-Request-Method" </li></ul>
   * <p>La réponse est complétée :</p><ul>
   * <li>"Access-Control-Allow-Origin" : origin </li>
   * <li>"Vary", "Origin" : la réponse est dépendante du header Origin</li>
   * </ul>
   * Plus, en fonction de la config :<ul>
   * <li>"Access-Control-Allow-Credentials" : "true" </li>
   * <li>"Access-Control-Allow-Headers" : ... </li>
   * <li>"Access-Control-Allow-Methods" : ... </li>
   * <li>"Access-Control-Max-Age" : ... </li>
   * </ul>
   */
  public boolean handlePreflightRequest(String pOrigin, HttpServletRequest pReq, HttpServletResponse pResp, IService pService, String pResidualPath) {
    // A preflight always has an Origin; the caller must not call this without one.
    assert pOrigin != null;
    String vMethod = pReq.getHeader(HEADER_RequestMethod);
    // Filters on the method the browser announces in Access-Control-Request-Method, not on
    // OPTIONS.
    if (matchFilters(pOrigin, vMethod, pService, pResidualPath)) {
      // Pre-flight request. Reply successfully:
      pResp.setHeader(HEADER_AllowOrigin, fResponseForceOrigin ? fResponseOrigin : pOrigin);
      if (!fResponseForceOrigin) {
        pResp.addHeader(HEADER_Vary, "Origin");
      }
      if (fAlllowCredentials) {
        pResp.setHeader(HEADER_AllowCredentials, "true");
      }          
      // In auto mode the requested method and headers are echoed back; the configured value is
      // used when the request header is absent.
      String vMethods = fPreflightMethodsAuto ? pReq.getHeader(HEADER_RequestMethod) : null;
      pResp.setHeader(HEADER_AllowMethods, vMethods != null ? vMethods : fPreflightMethods);
      String vHeaders = fPreflightHeadersAuto ? pReq.getHeader(HEADER_RequestHeaders) : null;
      pResp.setHeader(HEADER_AllowHeaders, vHeaders != null ? vHeaders : fPreflightHeaders);
      if (fPreflightMaxAge != null) {
        pResp.setHeader(HEADER_MaxAge, fPreflightMaxAge); 
      }
      return true;
    }
    return false;
  }

  /**
   * Gère une demande CORS en dehors d'une demande preflight.
   * <ul>
   * <li>si filtres rejetés : retourne false immédiatement.</li>
   * <li>Sinon, va ajouter des parametres CORS dans la réponse.</li>
   * </ul>
   * La réponse est complétée :</p><ul>
   * <li>"Access-Control-Allow-Origin" : origin </li>
   * <li>"Vary", "Origin" : la réponse est dépendante du header Origin</li>
   * </ul>
   * Plus, en fonction de la config :<ul>
   * <li>"Access-Control-Allow-Credentials" : "true" </li>
   * <li>"Access-Control-Expose-Headers" : ... </li>
   * </ul>
   */
  public boolean handleRequest(String pOrigin, HttpServletRequest pReq, HttpServletResponse pResp, IService pService, String pResidualPath) {
    // Filters on the actual request method here. pOrigin may be null when fFilterNoOrigin accepts
    // requests without Origin.
    if (matchFilters(pOrigin, pReq.getMethod(), pService, pResidualPath)) {
      // A missing or forced origin gets fResponseOrigin, which defaults to "*".
      if (pOrigin != null && !fResponseForceOrigin) {
        // Specific origin
        pResp.setHeader(HEADER_AllowOrigin, pOrigin);
        pResp.addHeader(HEADER_Vary, "Origin");
      } else {
        // General Origin
        pResp.setHeader(HEADER_AllowOrigin, fResponseOrigin);
      }
      if (fAlllowCredentials) {
        pResp.setHeader(HEADER_AllowCredentials, "true");
      }          
      if (fExposeHeaders != null) {
        pResp.setHeader(HEADER_ExposeHeaders, fExposeHeaders);
      }
      return true;
    }
    return false;
  }
  
  /**
   * Override les rôles de l'user.
   */
  public IUser overrideUserRoles(IUser pUser) {
    // Wraps the user only when extra roles are configured and a user exists. It is stored in
    // ThreadUser so the rest of the request sees the extended roles.
    if (fUserRolesToAdd != null && pUser != null) {
      pUser = new UserFromCors(pUser);
      ThreadUser.setUser(pUser);
    }
    return pUser;
  }

  protected boolean matchFilters(String pOrigin, String pMethod, IService pService, String pResidualPath) {
    // A null origin passes only if fFilterNoOrigin is set. With neither origin filter defined, any
    // non-null origin passes.
    if (pOrigin == null) {
      if (!fFilterNoOrigin) return false;
    } else if (fFilterOrigin != null || fFilterOrigins != null) {
      // Accepté si l'origin est dans la liste ou correspond à un des patterns
      boolean vAllowed = (fFilterOrigin != null && fFilterOrigin.contains(pOrigin)) || (fFilterOrigins != null && matchFilterOrigins(pOrigin));
      // The origin must be an exact set member or fully match at least one pattern.
      if (!vAllowed) return false;
    }
    if (fFilterMethod != null) {
      // Only the listed method strings are accepted; no method filter means any method.
      if (ArrayUtils.indexOf(fFilterMethod, pMethod) < 0) return false;
    }
    if (fFilterSvc != null) {
      // Without a service the code is "", so only a filter registered with code "" can match.
      if (!matchFilterSvc(pService != null ? pService.getSvcCode() : "", pResidualPath)) return false;
    }
    return true;
  }
  
  protected boolean matchFilterOrigins(String pOrigin) {
    for (Pattern vFilter : fFilterOrigins) {
      if (vFilter.matcher(pOrigin).matches()) return true;
    }
    return false;
  }
  
  protected boolean matchFilterSvc(String pSvcCode, String pResidualPath) {
    for (FilterSvc vFilter : fFilterSvc) {
      if (vFilter.match(pSvcCode, pResidualPath)) return true;
    }
    return false;
  }



  /**
   * valeur du header "Access-Control-Allow-Credentials"
   */
  public void setAlllowCredentials(boolean pAlllowCredentials) {
    fAlllowCredentials = pAlllowCredentials;
  }

  /**
   * valeur du header "Access-Control-Allow-Methods"
   */
  public void setPreflightMethods(String pPreflightMethods, boolean pAuto) {
    // A null value keeps the previous list; the auto flag is always updated.
    if (pPreflightMethods != null) {
      fPreflightMethods = pPreflightMethods;
    }
    fPreflightMethodsAuto = pAuto;
  }

  /**
   * valeur du header "Access-Control-Allow-Headers"
   */
  public void setPreflightHeaders(String pPreflightHeaders, boolean pAuto) {
    if (pPreflightHeaders != null) {
      fPreflightHeaders = pPreflightHeaders;
    }
    fPreflightHeadersAuto = pAuto;
  }

  /**
   * valeur du header "Access-Control-Max-Age"
   */
  public void setPreflightMaxAge(String pPreflightMaxAge) {
    fPreflightMaxAge = pPreflightMaxAge;
  }

  /**
   * valeur du header "Access-Control-Expose-Headers"
   */
  public void setExposeHeaders(String pExposeHeaders) {
    fExposeHeaders = pExposeHeaders;
  }


  /**
   * Force l'origin à ajouter dans la réponse (header "Access-Control-Allow-Origin")
   * @param pForceEvenIfOriginSpecified true : une fois défini, sera toujours mis dans la réponse
   */
  public void setResponseOrigin(String pOrigin, boolean pForceEvenIfOriginSpecified) {
    // Rejected because fResponseOrigin is written directly as a header value.
    if (pOrigin == null) throw new ScException("Response origin null not allowed.");
    fResponseOrigin = pOrigin;
    fResponseForceOrigin = pForceEvenIfOriginSpecified;
  }

  /** Accepte les requêtes CORS sans "Origin" (par défaut false) */
  public void setFilterNoOrigin(boolean pFilterNoOrigin) {
    fFilterNoOrigin = pFilterNoOrigin;
  }

  /** Si définis, appliqué pour des demandes CORS qui contiennent cet origin */
  public void addFilterOrigin(String pOrigin) {
    // Created lazily; a null set means no exact-origin filter.
    if (fFilterOrigin == null) fFilterOrigin = new HashSet<>();
    fFilterOrigin.add(pOrigin);
  }
  
  /** Si définis, appliqué pour des demandes CORS qui contiennent cet origin */
  public void addFilterOrigins(Pattern pPattern) {
    if (fFilterOrigins == null) fFilterOrigins = new ArrayList<>();
    fFilterOrigins.add(pPattern);
  }
  
  /** Si définis, appliqué pour des demandes CORS sur cette méthode (ex: "POST" ou "GET") */
  public void setFilterMethod(String pMethods) {
    fFilterMethod = ObjectConverter.getStringList(pMethods);
    // An empty list means no method filter. For example, "" gives length 0, so the filter is null
    // and every method passes.
    if (fFilterMethod.length == 0) fFilterMethod = null;
  }
  
  /** Si définis, appliqué pour des demandes CORS pour ce service (et éventuellement pour ce path relatif) */
  public void addFilterSvc(String pSvcCode, Pattern pResidualPathPattern) {
    if (fFilterSvc == null) fFilterSvc = new ArrayList<>();
    fFilterSvc.add(new FilterSvc(pSvcCode, pResidualPathPattern));
  }
  

  /** Si != null, lorsqu'un user est connecté, ses rôles sont étendus lorsque le CORS s'applique. */
  public void setUserRolesToAdd(String[] pUserRolesToAdd) {
    fUserRolesToAdd = pUserRolesToAdd;
  }
  
  /**
   * User enveloppé dont les rôles sont étendus avec ceux de fUserRolesToAdd.
   */
  protected class UserFromCors extends UserWrapper implements IRolesCurrentUser {
    public UserFromCors(IUser pSubUser) {
      fWrapped = pSubUser;
    }
   
    @Override 
    public <T> T getAdapted(Class<T> pInterface) {
      // Adapting to IRolesCurrentUser returns this wrapper rather than the wrapped user, so role
      // lookups go through the added roles.
      if (pInterface == IRolesCurrentUser.class) return (T) this;
      return super.getAdapted(pInterface);
    }

    @Override
    public RolesSet getInheritedRoles() {
      IRolesCurrentUser vParent = fWrapped.getAdapted(IRolesCurrentUser.class);
      // A wrapped user without role support inherits an empty set.
      return vParent != null ? vParent.getInheritedRoles() : new RolesSet();
    }
    
    @Override
    public void overrideRoles(RolesSet pSetToUpdate) {
      // The wrapped user's overrides run first, then the configured roles are added, so they
      // cannot be removed by the parent. This reads the enclosing handler's current
      // fUserRolesToAdd.
      IRolesCurrentUser vParent = fWrapped.getAdapted(IRolesCurrentUser.class);
      if (vParent != null) {
        vParent.overrideRoles(pSetToUpdate);
      }
      for (String vRole : fUserRolesToAdd) {
        pSetToUpdate.add(vRole);
      }
    }
  }

}

/*
 * Holds the match conditions and helpers shared by every CORS policy entry. An entry matches a
 * request when its method is among the accepted methods, if any were set. Its service code and
 * residual path must also satisfy at least one service filter, if any were added. Subclasses call
 * matchConditions before acting. An entry can also carry roles, which overrideUserRoles grafts
 * onto the current user by wrapping it and publishing the wrapper through ThreadUser.
 */
package eu.velvevo.core.execframe.httpservlet.cors;

import eu.velvevo.commons.security.IRolesCurrentUser;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.user.UserWrapper;
import eu.velvevo.commons.util.collections.ArrayUtils;
import eu.velvevo.core.service.IService;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CorsBase {

  public static final String HEADER_Origin = "Origin"; // request
  public static final String HEADER_RequestMethod = "Access-Control-Request-Method"; // request (preflight)
  public static final String HEADER_RequestHeaders = "Access-Control-Request-Headers"; // request (preflight)

  public static final String HEADER_AllowOrigin = "Access-Control-Allow-Origin"; // response
  public static final String HEADER_AllowCredentials = "Access-Control-Allow-Credentials"; // response
  public static final String HEADER_AllowMethods = "Access-Control-Allow-Methods"; // response (preflight)
  public static final String HEADER_AllowHeaders = "Access-Control-Allow-Headers"; // response (preflight)
  public static final String HEADER_MaxAge = "Access-Control-Max-Age"; // response (preflight)
  public static final String HEADER_ExposeHeaders = "Access-Control-Expose-Headers"; // response

  public static final String HEADER_Vary = "Vary";

  public static final String HEADER_SecFetchSite = "Sec-Fetch-Site";
  public static final String SEC_FETCH_SITE_crossSite = "cross-site";
  public static final String SEC_FETCH_SITE_sameSite = "same-site";
  public static final String SEC_FETCH_SITE_sameOrigin = "same-origin"; // must starts with
  public static final String SEC_FETCH_SITE_none = "none"; // must starts with

  public static final String HEADER_SecFetchMode = "Sec-Fetch-Mode";
  public static final String SEC_FETCH_MODE_navigate = "navigate";
  /**
   * Sent in Vary so that caches keep responses apart for both Sec-Fetch headers that NoOrigin
   * inspects.
   */
  public static final String VARY_SecFetchFields = HEADER_SecFetchSite + "," + HEADER_SecFetchMode;

  public enum ESecFetchSiteScope {
    sameOrigin, sameSite, crossSite;
  }

  protected String[] fAcceptMethod;
  protected List<FilterSvc> fAcceptSvc;
  protected String[] fUserRolesToAdd;

  public CorsBase() {

  }

  /**
   * Appends pHeader to any Expose-Headers value already set, separated by a comma. For example, an
   * existing "X-A" plus "X-B" gives "X-A,X-B". Nothing is written when the request carries no
   * Origin header.
   */
  public static void addExposeHeader(String pHeader, HttpServletRequest pReq, HttpServletResponse pResp) {
    if (pReq.getHeader(HEADER_Origin) != null) {
      String vCurrent = pResp.getHeader(HEADER_ExposeHeaders);
      pResp.setHeader(HEADER_ExposeHeaders, vCurrent != null ? (vCurrent + "," + pHeader) : pHeader);
    }
  }

  /**
   * One service filter: the service code must be equal, and a null pattern accepts any residual
   * path, otherwise the whole residual path must match.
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

  /**
   * Wraps a user so that role computation appends fUserRolesToAdd after the wrapped user's own
   * overrides. The class is non-static, so it reads the roles of the CorsBase instance that
   * created it.
   */
  protected class UserFromCors extends UserWrapper implements IRolesCurrentUser {
    public UserFromCors(IUser pSubUser) {
      fWrapped = pSubUser;
    }

    @Override
    public <T> T getAdapted(Class<T> pInterface) {
      // Returns itself for IRolesCurrentUser so that role lookups reach this wrapper rather than
      // the wrapped user's adapter.
      if (pInterface == IRolesCurrentUser.class) return (T) this;
      return super.getAdapted(pInterface);
    }

    @Override
    public RolesSet getInheritedRoles() {
      IRolesCurrentUser vParent = (IRolesCurrentUser) fWrapped.getAdapted(IRolesCurrentUser.class);
      // When the wrapped user has no role adapter, an empty RolesSet is inherited.
      return vParent != null ? vParent.getInheritedRoles() : new RolesSet();
    }

    @Override
    public void overrideRoles(RolesSet pSetToUpdate) {
      IRolesCurrentUser vParent = (IRolesCurrentUser) fWrapped.getAdapted(IRolesCurrentUser.class);
      if (vParent != null) vParent.overrideRoles(pSetToUpdate);
      // fUserRolesToAdd is non-null here because overrideUserRoles wraps only when it is set.
      for (String vRole : fUserRolesToAdd) {
        pSetToUpdate.add(vRole);
      }
    }
  }

  /**
   * Returns the user unchanged when no roles are configured or the user is null. Otherwise it
   * installs the wrapper as the thread's user and returns it, so callers should use the returned
   * value.
   */
  public IUser overrideUserRoles(IUser pUser) {
    if (fUserRolesToAdd != null && pUser != null) {
      pUser = new UserFromCors(pUser);
      ThreadUser.setUser(pUser);
    }
    return pUser;
  }

  /**
   * Both checks are optional: a null method array or a null filter list lets every request through
   * that check.
   */
  protected boolean matchConditions(String pMethod, HttpServletRequest pReq, IService pService, String pResidualPath) {
    if (fAcceptMethod != null) {
      if (ArrayUtils.indexOf(fAcceptMethod, pMethod) < 0) return false;
    }
    if (fAcceptSvc != null) {
      // A request without a service is matched under the code "", so only a filter with an empty
      // code can accept it.
      if (!matchFilterSvc(pService != null ? pService.getSvcCode() : "", pResidualPath)) return false;
    }
    return true;
  }

  protected boolean matchFilterSvc(String pSvcCode, String pResidualPath) {
    for (FilterSvc vFilter : fAcceptSvc) {
      if (vFilter.match(pSvcCode, pResidualPath)) return true;
    }
    return false;
  }

  public void addFilterSvc(String pSvcCode, Pattern pResidualPathPattern) {
    if (fAcceptSvc == null) fAcceptSvc = new ArrayList<>();
    fAcceptSvc.add(new FilterSvc(pSvcCode, pResidualPathPattern));
  }

  public void setFilterMethods(String[] pMethods) {
    // An empty array is stored as null. Otherwise indexOf would return -1 for every method and the
    // entry would reject all requests.
    if (pMethods != null && pMethods.length > 0) fAcceptMethod = pMethods;
    else fAcceptMethod = null;
  }

  public void setUserRolesToAdd(String[] pUserRolesToAdd) {
    fUserRolesToAdd = pUserRolesToAdd;
  }

}

package eu.velvevo.core.user.remote;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUsersUpdater;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

/**
 * A RemoteUserProvider is used by the UserMgrRemote to authenticate users.<br/>
 * To avoid a remote call in each request to check the user password,
 *  we keep in cache remote datas used to check the password.<br/>
 * These cached datas are saved in RemoteCachedDatas (see checkPassword method).<br/>
 * <br/>
 * We keep two configuration properties : fRefreshInterval and fUserSessionTimeout.<br/>
 * When the delay between the current time and fLastRefresh is greater than fRefreshInterval,
 * a call to the loadFromRemote method is made to update remote datas.<br/>
 * The same situation occurs when the delay between the current time and fLastUse is greater than fUserSessionTimeout.<br/>
 * <br/>
 * The class need also to know how to read user properties returned by the remote system.
 * This is made using a {@link IUserPropsReader} . <br/>
 * <br/>
 * The scenari account is transformed to the remote account using regexes (this done just before the login call). <br/>
 * 
 * <br/>Example :
 * <br/>&lt;myNameSpace:remoteUserProvider ...init props ... &gt;
 * <br/>&nbsp;&lt;remote ...init props ...&gt;
 * <br/>&nbsp;&lt;refreshInterval second="600"/&gt;
 * <br/>&nbsp;&lt;userPropsReader type="eu.velvevo.remote.SampleUserPropsReader" /&gt;
 * <br/>&nbsp;&lt;transformAccount pattern="(.*)" replaceBy="web_$1"/&gt;
 * <br/>&lt;/&nbsp;myNameSpace:remoteUserProvider&gt;  
 *
 * @param <S> the type of the result returned by remote system
 */
public abstract class RemoteUserProvider<S> {

  /**
   * Connect timeout of remote calls, in milliseconds.
   * Change it if your remote system takes more time to respond.
   */
  public static int sConnectTimeout = 10000;
  
  /**
   * Per-user authentication cache. checkPassword and checkAuthStamp read and write it only while
   * holding its monitor.
   */
  public static class RemoteCachedDatas {
    protected String fCheckedPassword;
    private IUser.EInvalidAuthCause fRemoteCause; // Cause of the last failure reported by the remote system
    protected long fLastRefresh; // Last refresh time using a web service call
    protected long fLastUse; // Last time we use this object for a password check
    protected long fAuthStamp; // Last obtained authStamp from remote
    
    /**
     * Only otherFailure, accountDisabled, obsoletPassword and accountNotFound are kept. Any other
     * value, including null, clears the cause.
     */
    protected void setRemoteCause(IUser.EInvalidAuthCause pRemoteCause) {
      if (pRemoteCause == IUser.EInvalidAuthCause.otherFailure) {
        fRemoteCause = pRemoteCause;
      } else if (pRemoteCause == IUser.EInvalidAuthCause.accountDisabled) {
        fRemoteCause = pRemoteCause;
      } else if (pRemoteCause == IUser.EInvalidAuthCause.obsoletPassword) {
        fRemoteCause = pRemoteCause;
      } else if (pRemoteCause == IUser.EInvalidAuthCause.accountNotFound){
        fRemoteCause = pRemoteCause;  
      } else {
        fRemoteCause = null;
      }
    }
    
    /**
     * The stamp is renewed only when no password was cached or the password changed. Repeated good
     * checks with the same password therefore keep the same stamp, and sessions bound to it stay
     * valid.
     */
    protected void onGoodPassword(String pCheckedPassword, Long pRemoteAuthStamp,  Object... pOptions) {
      if(fCheckedPassword == null) {
        fCheckedPassword = pCheckedPassword;
        fAuthStamp = pRemoteAuthStamp != null ? pRemoteAuthStamp : System.currentTimeMillis();
      } else if (!pCheckedPassword.equals(fCheckedPassword)) {
        fCheckedPassword = pCheckedPassword;
        fAuthStamp = pRemoteAuthStamp != null ? pRemoteAuthStamp : System.currentTimeMillis();
      }
      fRemoteCause = null;
    }
    
    /**
     * A wrong password that differs from the cached one leaves the cached good password and its
     * stamp in place.
     */
    protected void onWrongPassword(String pCheckedPassword,  Object... pOptions) {
      if(fCheckedPassword != null && fCheckedPassword.equals(pCheckedPassword)) {
        fCheckedPassword = null;
        fAuthStamp = 0;
      }
    } 
    
    /**
     * Zero means no stamp and is reported as null.
     */
    public Long getAuthStamp() {
      return fAuthStamp != 0 ? fAuthStamp : null;
    }
  }
  
  
  protected static class TransformAccount { 

    protected Pattern fPattern;
    protected String fReplaceBy;
    
    public TransformAccount(Pattern pPattern, String pReplaceBy) {
      fPattern = pPattern;
      fReplaceBy = pReplaceBy;
    }
    
    /**
     * replaceAll rewrites every match. For example, pattern "^" with replaceBy "web_" turns "bob"
     * into "web_bob".
     */
    public String transform(String pAccount) {
      return fPattern.matcher(pAccount).replaceAll(fReplaceBy);
    }
  }
  
  /**
   * Stays null until the first addTransformAccount. Transforms run in insertion order, each on the
   * previous result.
   */
  protected List<TransformAccount> fTransformAccount = null;
  /**
   * 60 * 60 * 6 * 1000 = 21 600 000 ms. A negative value disables the refresh check in
   * xIsRecheckNeeded.
   */
  protected long fRefreshInterval = 60 * 60 * 6 * 1000; // Every 6 hours by default. Value is read in seconds in the xml file
  /**
   * 2 * 60 * 1000 = 120 000 ms. A negative value disables the idle check.
   */
  protected long fUserSessionTimeout = 2 * 60 * 1000; // 2 min by default. If delay since last use is greater than this value then we search another time in the remote system.
  protected IUserPropsReader<S> fPropsReader;
  
  /**
   * The recheck decision is taken before fLastUse is updated, so the idle timeout measures the gap
   * since the previous use. A password that differs from the cached one always forces a remote
   * call, even when the cache is fresh.
   */
  public IUser.EInvalidAuthCause checkPassword(String pAccount, String pPassword, RemoteCachedDatas pDatas, IUser pUser, IUsersUpdater pUpdater, Object... Options) {
    synchronized (pDatas) {
      long vNow = System.currentTimeMillis();
      boolean vNeedReCheck = xIsRecheckNeeded(pDatas, vNow);
      pDatas.fLastUse = vNow;
      if (!vNeedReCheck && pDatas.fCheckedPassword != null && !pDatas.fCheckedPassword.equals(pPassword)) vNeedReCheck = true;
      if (vNeedReCheck) {
        // This is stamped before the remote call, so it records the attempt even if the call
        // fails.
        pDatas.fLastRefresh = vNow;
        loadFromRemote(pAccount, pPassword, pDatas, pUser, pUpdater, Options);
      }
      // Precedence after any reload: disabled flag (possibly just updated by the props reader),
      // then remote cause, then comparison with the cached password.
      if (pUser.isDisabled()) return IUser.EInvalidAuthCause.accountDisabled;
      if (pDatas.fRemoteCause != null) return pDatas.fRemoteCause;
      if (pDatas.fCheckedPassword != null && pDatas.fCheckedPassword.equals(pPassword)) return null;
      pDatas.onWrongPassword(pPassword, Options);
      return IUser.EInvalidAuthCause.invalidPassword;
    }
  }
    
  /**
   * Validates a stamp handed out by an earlier good password check. If no stamp is cached or it
   * differs, the result is invalidPassword without any remote call.
   */
  public IUser.EInvalidAuthCause checkAuthStamp(String pAccount, long pAuthStamp, RemoteCachedDatas pDatas, IUser pUser, IUsersUpdater pUpdater) {
    synchronized (pDatas) {
      if (pDatas.fAuthStamp == 0 || pDatas.fAuthStamp != pAuthStamp) return IUser.EInvalidAuthCause.invalidPassword;
      long vNow = System.currentTimeMillis();
      boolean vNeedReCheck = xIsRecheckNeeded(pDatas, vNow);
      pDatas.fLastUse = vNow;
      if (vNeedReCheck) {
        pDatas.fLastRefresh = vNow;
        // The recheck reuses the cached password. If the remote now rejects it, the stamp is
        // cleared and the check below fails.
        loadFromRemote(pAccount, pDatas.fCheckedPassword, pDatas, pUser, pUpdater);
      }
      if (pUser.isDisabled()) return IUser.EInvalidAuthCause.accountDisabled;
      if (pDatas.fRemoteCause != null) return pDatas.fRemoteCause;
      if (pDatas.fAuthStamp != 0 && pDatas.fAuthStamp == pAuthStamp) return null;
      return IUser.EInvalidAuthCause.invalidPassword;
    }
  }

  protected abstract void loadFromRemote(String pAccount, String pPassword, RemoteCachedDatas pDatas, IUser pUser, IUsersUpdater pUpdater, Object... pOptions);
  
  /**
   * With no transforms, the account is returned unchanged.
   */
  protected String getRemoteAccount(String pAccount) {
    if (fTransformAccount != null) {
      String vTransformedAccount = pAccount;
      for (TransformAccount vTr : fTransformAccount) {
        vTransformedAccount = vTr.transform(vTransformedAccount);
      }
      pAccount = vTransformedAccount;
    }
    return pAccount;
  }
  
  /**
   * In milliseconds; the XML gives seconds.
   */
  public void setRefreshInterval(long pRefreshInterval) {
    fRefreshInterval = pRefreshInterval;
  }
  
  public void setUserSessionTimeout(long pMs) {
    fUserSessionTimeout = pMs;
  }

  public void addTransformAccount(Pattern pPattern, String pReplaceBy) {
    if (fTransformAccount == null) fTransformAccount = new ArrayList<>();
    fTransformAccount.add(new TransformAccount(pPattern, pReplaceBy));
  }
  
  public void setPropsReader(IUserPropsReader<S> pPropsReader) {
    fPropsReader = pPropsReader;
  }
  
  // <refreshInterval second=""/> optional.
  // <userSessionTimeOut second=""/> optional
  // <userPropsReader type="" /> optional.
  // <transformAccount pattern="(.*)" replaceBy="web_$1"/> * optional
  public boolean initFromXml(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (pLocalName == "userPropsReader") {
      String vTypUserPropsReader = pAttributes.getValue("type");
      // The type must name a class with a public no-argument constructor implementing
      // IUserPropsReader for this S. The cast is unchecked.
      setPropsReader((IUserPropsReader<S>)Class.forName(vTypUserPropsReader).newInstance());
    } else if (pLocalName == "refreshInterval") {
      String vValue = pAttributes.getValue("second");
      // Seconds are converted to ms, so "600" gives 600 000. A missing or empty value keeps the
      // default.
      if (vValue != null && vValue.length() > 0) setRefreshInterval(Long.parseLong(vValue)*1000);
    }  else if (pLocalName == "userSessionTimeOut") {
      String vValue = pAttributes.getValue("second");
      if (vValue != null && vValue.length() > 0) setUserSessionTimeout(Long.parseLong(vValue)*1000);
    } else if (pLocalName == "transformAccount") {
      String vPattern = pAttributes.getValue("pattern"); 
      String vReplaceBy = pAttributes.getValue("replaceBy");
      // replaceBy may use group references such as $1. A missing pattern makes Pattern.compile
      // throw.
      addTransformAccount(Pattern.compile(vPattern), vReplaceBy);
    } else {
      // False tells the loader the element was not recognised.
      return false;    
    }
    return true;
  }
  
  /**
   * A recheck is needed when no password is cached, when idle time exceeds fUserSessionTimeout, or
   * when the last refresh is older than fRefreshInterval. The comparison is strict, so being
   * exactly at the limit does not trigger it.
   */
  protected boolean xIsRecheckNeeded(RemoteCachedDatas pDatas, long pNow) {
    if (pDatas.fCheckedPassword == null) return true;
    if (fUserSessionTimeout >= 0 && pDatas.fLastUse + fUserSessionTimeout < pNow) return true;
    if (fRefreshInterval >= 0 && pDatas.fLastRefresh + fRefreshInterval < pNow) return true;
    return false;
  }
}

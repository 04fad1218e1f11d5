/*
 * Authenticates an account against a configured HTTP URL using Basic authentication and records
 * the outcome in the per-user RemoteCachedDatas. The base class's checkPassword and checkAuthStamp
 * call loadFromRemote when a recheck is needed. It then maps the response status. The configured
 * OK code reads the user properties, when a reader and an updater exist, and marks the password
 * good. A 401 marks it wrong and takes the cause from a response header, 404 means
 * accountNotFound, and anything else or any exception means otherFailure. Settings come from a
 * remote element in initFromXml, and other elements go to the base class.
 */
package eu.velvevo.core.user.remote;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.commons.user.UserUtils;
import eu.velvevo.commons.util.coder.Base64;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xml.sax.Attributes;

public class RemoteUserBasicAuthProvider extends RemoteUserProvider<InputStream> {

  /**
   * Must be set before any check. A null URL makes openConnection throw, and that ends as
   * otherFailure.
   */
  protected URL fUrl;
  protected String fCharset = "UTF-8";
  protected int fResponseCodeOk = 200;

  @Override
  protected void loadFromRemote(String pAccount, String pPassword, RemoteCachedDatas pDatas, IUser pUser, IUsersUpdater pUpdater, Object... pOptions) {
    try {
      String vRemoteAcccount = getRemoteAccount(pAccount); // Transformed account
      // Credentials are "remoteAccount:password" encoded with fCharset. For example, account "bob"
      // with transform "(.*)"→"web_$1" and password "pw" sends "web_bob:pw".
      char[] vAuthValue = Base64.encode((vRemoteAcccount+ ':' + pPassword).getBytes(fCharset));
      String vAuth = "Basic " + new String(vAuthValue);
      HttpURLConnection vCon = (HttpURLConnection)fUrl.openConnection();
      // The same sConnectTimeout value bounds both connecting and reading.
      vCon.setConnectTimeout(sConnectTimeout);
      vCon.setReadTimeout(sConnectTimeout);
      vCon.setUseCaches(false);
      vCon.setAllowUserInteraction(false);
      // The response body is only consumed when both an updater and a props reader are present.
      if (pUpdater != null && fPropsReader != null) vCon.setDoInput(true);
      vCon.addRequestProperty("Authorization", vAuth);
      vCon.connect();
      if(vCon.getResponseCode() == fResponseCodeOk) {
        // Properties are read before onGoodPassword, so fields such as the disabled flag are
        // current when checkPassword tests isDisabled right after this call returns.
        if (pUpdater != null && fPropsReader != null) fPropsReader.readProps(vCon.getInputStream(), pUpdater);
        pDatas.onGoodPassword(pPassword,UserUtils.getAuthStamp(pUser),pOptions);
      } else if (vCon.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
        pDatas.onWrongPassword(pPassword,pOptions);
        // The header value must be the exact name of an EInvalidAuthCause constant. Otherwise
        // valueOf throws, and the catch below records otherFailure.
        String vCauseStr = vCon.getHeaderField("scAuthFailed");
        if (vCauseStr != null) {
          IUser.EInvalidAuthCause vCause = IUser.EInvalidAuthCause.valueOf(vCauseStr);
          // setRemoteCause keeps only otherFailure, accountDisabled, obsoletPassword and
          // accountNotFound, and stores null for any other cause.
          pDatas.setRemoteCause(vCause);
        } else {
          // With no cause, checkPassword falls through to comparing the cached password and
          // returns invalidPassword.
          pDatas.setRemoteCause(null);
        }
      } else if (vCon.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
        pDatas.setRemoteCause(IUser.EInvalidAuthCause.accountNotFound);
      } else {
        pDatas.setRemoteCause(IUser.EInvalidAuthCause.otherFailure);
      }
    } catch (Exception e) {
      LogMgr.publishException(e);
      pDatas.setRemoteCause(IUser.EInvalidAuthCause.otherFailure);
    }
  }

  public void setUrl(String pUrl) throws Exception {
    fUrl = new URL(pUrl);
  }

  public void setCharset(String pCharset) {
    fCharset = pCharset;
  }

  public void setResponseCodeOk(int pResponseCodeOk) {
    fResponseCodeOk = pResponseCodeOk;
  }
  
  // <remote url="..." charset="..." responseCodeOk="..." /> charset and responseCodeOk optional.
  @Override
  public boolean initFromXml(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Returning true marks the element as handled. charset and responseCodeOk keep their defaults
    // when absent.
    if (pLocalName == "remote") {
      String vUrl = pAttributes.getValue("url");
      setUrl(vUrl);
      String vCharset = pAttributes.getValue("charset");
      if (vCharset != null) setCharset(vCharset);
      String vResponseCode = pAttributes.getValue("responseCodeOk");
      // A non-numeric value throws NumberFormatException out of initFromXml.
      if (vResponseCode != null) setResponseCodeOk(Integer.parseInt(vResponseCode));
      return true;
    } else {
      return super.initFromXml(pUri, pLocalName, pQName, pAttributes);
    }
  }

}

/*
 * Checks an account against an HTTP endpoint by sending a Basic Authorization header, then maps
 * the status code to a failure cause in pDatas. On success it may read user properties from the
 * response body. The URL, charset and success code come from a remote XML element.
 */
package eu.velvevo.core.user.remote;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.commons.util.coder.Base64;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xml.sax.Attributes;

public class RemoteUserBasicAuthProvider extends RemoteUserProvider<InputStream> {

  protected URL fUrl;

  protected String fCharset = "UTF-8";

  protected int fResponseCodeOk = 200;

  @Override
  protected void loadFromRemote(String pAccount, String pPassword, RemoteCachedDatas pDatas, IUser pUser, IUsersUpdater pUpdater, Object... pOptions) {
    try {
      String vRemoteAcccount = getRemoteAccount(pAccount);
      // The remote account, not pAccount, goes into account:password, which is encoded in fCharset
      // before Base64.
      char[] vAuthValue = Base64.encode((vRemoteAcccount + ":" + pPassword).getBytes(fCharset));
      String vAuth = "Basic " + new String(vAuthValue);
      HttpURLConnection vCon = (HttpURLConnection) fUrl.openConnection();
      vCon.setConnectTimeout(sConnectTimeout);
      vCon.setReadTimeout(sConnectTimeout);
      vCon.setUseCaches(false);
      // Redirects are not followed, so a 302 reaches the status mapping below as a failure.
      vCon.setInstanceFollowRedirects(false);
      vCon.setAllowUserInteraction(false);
      // Properties are read only when both an updater and a reader exist, and the same test guards
      // the read below.
      if (pUpdater != null && fPropsReader != null) {
        vCon.setDoInput(true);
      }
      vCon.addRequestProperty("Authorization", vAuth);
      vCon.connect();
      int vResp = vCon.getResponseCode();
      // Success leaves pDatas untouched. The success code is tested first, so setting it to 401 or
      // 404 overrides those failure branches.
      if (vResp == fResponseCodeOk) {
        if (pUpdater != null && fPropsReader != null) {
          fPropsReader.readProps(vCon.getInputStream(), pUpdater);
        }
      } else if (vResp == HttpURLConnection.HTTP_UNAUTHORIZED) {
        // The server may name the cause in the scAuthFailed header. A value that is not an
        // EInvalidAuthCause name makes valueOf throw, and the catch turns that into otherFailure.
        String vCauseStr = vCon.getHeaderField("scAuthFailed");
        if (vCauseStr != null) {
          IUser.EInvalidAuthCause vCause = IUser.EInvalidAuthCause.valueOf(vCauseStr);
          pDatas.setRemoteCause(vCause);
        } else {
          pDatas.setRemoteCause(IUser.EInvalidAuthCause.invalidPassword);
        }

      } else if (vResp == HttpURLConnection.HTTP_MOVED_TEMP) {
        pDatas.setRemoteCause(IUser.EInvalidAuthCause.invalidPassword);

      } else if (vResp == HttpURLConnection.HTTP_NOT_FOUND) {
        pDatas.setRemoteCause(IUser.EInvalidAuthCause.accountNotFound);

      } else {
        pDatas.setRemoteCause(IUser.EInvalidAuthCause.otherFailure);
      }
    } catch (Exception e) {
      LogMgr.publishException(e);
      pDatas.setRemoteCause(IUser.EInvalidAuthCause.otherFailure);
    }

  }

  public void setUrl(String p_Url) throws Exception {
    fUrl = new URL(p_Url);
  }

  public void setCharset(String p_charset) {
    fCharset = p_charset;
  }

  public void setResponseCodeOk(int p_responseCodeOk) {
    fResponseCodeOk = p_responseCodeOk;
  }

  @Override
  public boolean initFromXml(String p_uri, String p_localName, String p_qName, Attributes p_attributes) throws Exception {
    // Only the remote element is handled here. url is required, since a null value makes setUrl
    // throw, while charset and responseCodeOk keep their defaults when absent.
    if (p_localName == "remote") {
      String vUrl = p_attributes.getValue("url");
      setUrl(vUrl);
      String vCharset = p_attributes.getValue("charset");
      if (vCharset != null) {
        setCharset(vCharset);
      }
      String vResponseCode = p_attributes.getValue("responseCodeOk");
      if (vResponseCode != null) {
        setResponseCodeOk(Integer.parseInt(vResponseCode));
      }
      return true;
    }
    return super.initFromXml(p_uri, p_localName, p_qName, p_attributes);
  }

}

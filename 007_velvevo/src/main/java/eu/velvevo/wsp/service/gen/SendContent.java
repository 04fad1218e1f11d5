/*
 * Uploads a byte stream to a remote URL over HTTP and wraps the reply in an HttpRespGet. The
 * owning service sets the remote content service and the URL controls first. sendContent then
 * checks the URL and opens the connection, through that service when set or directly otherwise. It
 * lets the universe's authenticator prepare the connection, and writes headers and body. It
 * returns status, proxied cookies, content type, length and the response stream.
 */
package eu.velvevo.wsp.service.gen;

import eu.velvevo.commons.security.IUrlSecurityCtrl;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.authenticator.ISvcAuthenticator;
import eu.velvevo.core.service.remotecontent.ISvcRemoteContent;
import eu.velvevo.core.webdav.HttpRespGet;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SendContent {
  protected ISvcRemoteContent fSvcRemoteContent;
  protected List<IUrlSecurityCtrl> fUrlSecurityCtrls;

  public void setUrlSecurityCtrls(List<IUrlSecurityCtrl> pUrlSecurityCtrls) {
    fUrlSecurityCtrls = pUrlSecurityCtrls;
  }

  public List<IUrlSecurityCtrl> getUrlSecurityCtrls() {
    return fUrlSecurityCtrls;
  }

  public void setSvcRemoteContent(ISvcRemoteContent pSvcRemoteContent) {
    fSvcRemoteContent = pSvcRemoteContent;
  }

  public ISvcRemoteContent getSvcRemoteContent() {
    return fSvcRemoteContent;
  }

  @SuppressWarnings("unchecked")
  public HttpRespGet sendContent(Map<String, Object> pSendParams, IByteStream pStream, String pContentType, long pKnownLength,
      IDialog pDialog) throws Exception {
    String vUrlStr = (String) pSendParams.get("url");
    String vMeth = (String) pSendParams.get("method");
    // Controls are asked in order and the first non-null answer decides. For example, [null, TRUE]
    // allows and [FALSE, TRUE] denies. If every control answers null, or the list is empty, the
    // send is refused. A null list skips the check.
    if (fUrlSecurityCtrls != null) {
      boolean vIsAllowed = false;
      for (IUrlSecurityCtrl vUrlSecurityCtrl : fUrlSecurityCtrls) {
        Boolean vResult = vUrlSecurityCtrl.isRequestable(vUrlStr, vMeth);
        if (vResult == Boolean.TRUE) {
          vIsAllowed = true;
          break;
        } else if (vResult == Boolean.FALSE) {
          vIsAllowed = false;
          break;
        }
      }
      if (!vIsAllowed) throw new ScException("Send content to url '" + vUrlStr + "' is not allowed.");
    }

    HttpURLConnection vCon = (HttpURLConnection) (fSvcRemoteContent != null ? fSvcRemoteContent.openConnection(vUrlStr, true) : new URL(vUrlStr).openConnection());
    ISvcAuthenticator vAuth = (ISvcAuthenticator) pDialog.getUniverse().getService("authenticator");
    if (vAuth != null) vCon = (HttpURLConnection) vAuth.prepareConnection(vCon);
    vCon.setUseCaches(false);
    vCon.setAllowUserInteraction(false);
    vCon.setInstanceFollowRedirects(true); // 302 par exemple
    // Without a "method" entry the upload uses PUT.
    vCon.setRequestMethod(vMeth != null ? vMeth : "PUT");
    // "headerProps" is required: a missing entry makes the loop throw NullPointerException. Each
    // value in a header's collection is added as a separate header line.
    Map<String, Collection<String>> vHeaders = (Map<String, Collection<String>>) pSendParams.get("headerProps");
    for (Map.Entry<String, Collection<String>> vHeader : vHeaders.entrySet()) {
      for (String vValue : vHeader.getValue()) {
        vCon.addRequestProperty(vHeader.getKey(), vValue);
      }
    }
    if (pContentType != null) vCon.setRequestProperty("Content-type", pContentType);
    // A negative length means unknown, so no Content-length header is sent.
    if(pKnownLength >= 0) {
      vCon.setRequestProperty("Content-length", Long.toString(pKnownLength));
    }
    vCon.setDoOutput(true);
    pStream.writeIn(vCon.getOutputStream());
    vCon.getOutputStream().close();
    vCon.connect();

    int vRespCode = vCon.getResponseCode();
    HttpRespGet vGetResult = new HttpRespGet();
    vGetResult.setStatus(vRespCode);
    // Each remote Set-Cookie value is re-exposed under X-Proxied-Set-Cookie, one header per
    // cookie.
    List<String> vCookies = (List<String>) vCon.getHeaderFields().get("Set-Cookie");
    if(vCookies != null) {
      for (String vCookie : vCookies) {
        vGetResult.addHeader("X-Proxied-Set-Cookie", vCookie);
      }
    }

    vGetResult.setContentType(vCon.getContentType());
    // HttpURLConnection reports -1 here when the server gives no length.
    vGetResult.setLength(vCon.getContentLengthLong());

    // For status 400 and above the body comes from the error stream, because getInputStream throws
    // on error codes. The stream is left open for the caller to consume and close.
    vGetResult.setInputStream(vRespCode >= 400 ? vCon.getErrorStream() : vCon.getInputStream());
    return vGetResult;
  }
}

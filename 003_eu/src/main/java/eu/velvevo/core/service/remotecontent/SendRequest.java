/*
 * Sends one HTTP request to a URL described by a parameter map and returns the response wrapped in
 * an HttpRespGet. sendRequest checks the URL and method against the configured security controls.
 * It then opens the connection through the remote-content service or directly with the optional
 * authenticator, and applies headers and an optional body. Finally it copies status, cookies,
 * content type, length and body stream into the result and records an activity-log entry. The
 * controls and the service come from fields set through the constructor or setters before the
 * call.
 */
package eu.velvevo.core.service.remotecontent;

import eu.velvevo.commons.actlog.ActLogField;
import eu.velvevo.commons.security.IUrlSecurityCtrl;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.core.service.authenticator.ISvcAuthenticator;
import eu.velvevo.core.webdav.HttpRespGet;
import eu.velvevo.core.webdav.HttpRespSimpleStatus;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SendRequest {

  /**
   * Fields logged with the activity entry, under the names given in ActLogField.
   */
  public static class SendRequestLogDatas {
    @ActLogField("requestUrl")
    public String fRequestUrl;
    @ActLogField("requestMethod")
    public String fRequestMethod;

    public SendRequestLogDatas(String pRequestUrl, String pRequestMethod) {
      fRequestUrl = pRequestUrl;
      fRequestMethod = pRequestMethod;
    }
  }

  /**
   * SVC proxifying
   */
  protected ISvcRemoteContent fSvcRemoteContent;

  /**
   * Contrôles de sécurité sur les url appelables
   */
  protected List<IUrlSecurityCtrl> fUrlSecurityCtrls;

  public SendRequest() {
  }

  public SendRequest(ISvcRemoteContent pSvcRemoteContent) {
    fSvcRemoteContent = pSvcRemoteContent;
  }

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

  /**
   * Appel de l'url (via le service proxy s'il est défini)
   * 
   * @param pSendParams :
   *          url, method (null pour GET), ...
   */
  public HttpRespSimpleStatus sendRequest(Map<String, Object> pSendParams, IDialog pDialog) throws Exception {
    // No body, content type or length: -1 marks the length as unknown, so no Content-length header
    // is set.
    return sendRequest(pSendParams, null, null, -1, pDialog);
  }

  /**
   * Appel de l'url (via le service proxy s'il est défini)
   * 
   * @param pSendParams
   *          url, method (par défaut PUT si un stream est fourni, GET sinon), ...
   * @param pStream
   *          le stream source à envoyer (null si aucun)
   * @param pContentType
   *          type MIME du contenu envoyé
   * @param pKnownLength
   *          la taille si elle est connue
   * @param pDialog
   *          le dialogue courant
   */
  public HttpRespSimpleStatus sendRequest(Map<String, Object> pSendParams, IByteStream pStream, String pContentType, long pKnownLength, IDialog pDialog)
      throws Exception {
    String vUrlStr = (String) pSendParams.get("url");
    String vMeth = (String) pSendParams.get("method");

    // Example: no method with a stream gives PUT; no method and no stream gives GET.
    if (vMeth == null) vMeth = pStream != null ? "PUT" : "GET";

    // Le premier contrôle qui se prononce décide ; sans accord explicite, l'accès est refusé
    if (fUrlSecurityCtrls != null) {
      // With a null list no check runs; with an empty list, or controls that all return null,
      // access is refused. For controls answering null, FALSE, TRUE, the second one decides and
      // the request is refused.
      boolean vAccessible = false;
      for (IUrlSecurityCtrl vUrlSecurityCtrl : fUrlSecurityCtrls) {
        Boolean vResult = vUrlSecurityCtrl.isRequestable(vUrlStr, vMeth);
        if (vResult == Boolean.TRUE) {
          vAccessible = true;
          break;
        } else if (vResult == Boolean.FALSE) {
          break;
        }
      }
      if (!vAccessible) {
        throw new ScException("Send content to url '" + vUrlStr + "' is not allowed.");
      }
    }

    HttpURLConnection vCon;
    if (fSvcRemoteContent != null) {
      // Via le service proxy
      vCon = (HttpURLConnection) fSvcRemoteContent.openUrlForInternalUse(vUrlStr);
      // A null connection from the service becomes a 403 result without any request being sent.
      if (vCon == null) return new HttpRespSimpleStatus(403);
    } else {
      // Direct
      vCon = (HttpURLConnection) new URL(vUrlStr).openConnection();

      // In direct mode the universe's "authenticator" service, when present, prepares the
      // connection, and the connection it returns is used from here on.
      ISvcAuthenticator vAuth = (ISvcAuthenticator) pDialog.getUniverse().getService("authenticator");
      if (vAuth != null) {
        vCon = (HttpURLConnection) vAuth.prepareConnection(vCon);
      }
    }

    vCon.setUseCaches(false);
    vCon.setAllowUserInteraction(false);
    vCon.setInstanceFollowRedirects(true);
    vCon.setRequestMethod(vMeth);

    // Remplissage des headers
    Map<String, Object> vHeaders = (Map<String, Object>) pSendParams.get("headerProps");
    if (vHeaders != null) {
      for (Map.Entry<String, Object> vHeader : vHeaders.entrySet()) {
        // A Collection value adds one header line per element; any other value replaces the header
        // with its toString.
        if (vHeader.getValue() instanceof Collection) {
          for (String vValue : (Collection<String>) vHeader.getValue()) {
            vCon.addRequestProperty(vHeader.getKey(), vValue);
          }
        } else {
          vCon.setRequestProperty(vHeader.getKey(), vHeader.getValue().toString());
        }
      }
    }

    if (pContentType != null) {
      // Set after the custom headers, so it replaces a value set above under the same name.
      vCon.setRequestProperty("Content-type", pContentType);
    }

    if (pKnownLength >= 0) {
      vCon.setRequestProperty("Content-length", Long.toString(pKnownLength));
    }

    if (pStream != null) {
      // The body is spooled to a temporary file so its exact length is known for fixed-length
      // streaming, which sends it without buffering it in memory. The file is deleted in finally
      // even if writing fails.
      File vTmp = File.createTempFile("scSendReq", ".tmp");
      try {
        try (OutputStream vOut = new BufferedOutputStream(new FileOutputStream(vTmp))) {
          pStream.writeIn(vOut);
        }
        vCon.setDoOutput(true);
        vCon.setFixedLengthStreamingMode(vTmp.length());
        StreamUtils.write(new FileInputStream(vTmp), vCon.getOutputStream());
        vCon.getOutputStream().close();
      } finally {
        vTmp.delete();
      }
    }

    vCon.connect();

    int vRespCode = vCon.getResponseCode();
    HttpRespGet vGetResult = new HttpRespGet(vRespCode);
    List<String> vCookies = vCon.getHeaderFields().get("Set-Cookie");
    if (vCookies != null) {
      for (String vCookie : vCookies) {
        // Each Set-Cookie value from the remote server is copied under X-Proxied-Set-Cookie, one
        // header per cookie.
        vGetResult.addHeader("X-Proxied-Set-Cookie", vCookie);
      }
    }
    vGetResult.setContentType(vCon.getContentType());
    vGetResult.setLength(vCon.getContentLengthLong());
    // For status 400 and above the body comes from the error stream, since getInputStream throws
    // for those codes.
    vGetResult.setInputStream(vRespCode >= 400 ? vCon.getErrorStream() : vCon.getInputStream());
    pDialog.getUniverse().logActivity(SvcDialogBase.ACTLOGTYPE_svcDialog, pDialog, new SendRequestLogDatas(vUrlStr, vMeth));
    return vGetResult;
  }
}

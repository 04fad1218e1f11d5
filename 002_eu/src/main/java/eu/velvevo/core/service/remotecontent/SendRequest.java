/*
 * Sends one HTTP request described by a parameter map and returns the status, content type, length
 * and body stream as an HttpRespGet. The URL is first extended with addQSParams, then rewritten
 * with setQSParams, then checked against the URL security controls before any connection is
 * opened. The connection comes from the remote content service when one is set, otherwise it is
 * opened directly and prepared by the universe's authenticator service. An optional body is
 * spooled to a temporary file, and the request is recorded in the activity log once a response
 * code is read.
 */
package eu.velvevo.core.service.remotecontent;

import com.velvevo.s.fw.utils.HParamsQueryString;

import eu.velvevo.commons.actlog.ActLogField;
import eu.velvevo.commons.pools.PoolBuffers;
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
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Envoi une requête HTTP sur une URL. Gère la sécurité des requêtes, ainsi que les logs.
 * 
 */
public class SendRequest {

   /**
    * Fields written to the activity log under the names given by ActLogField, one instance per
    * sent request.
    */
   public static class SendRequestLogDatas{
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
    * When set, connections are opened through this service, and a null connection ends the call
    * with a 403 status.
    */
   protected ISvcRemoteContent fSvcRemoteContent;

   /**
    * Null disables URL checks; a non-null list is consulted in order, and an empty one rejects
    * every request.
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
    * No body: null stream and content type and a length of -1, so no Content-type or
    * Content-length header is set and the method defaults to GET.
    */
   public HttpRespSimpleStatus sendRequest(Map<String, Object> pSendParams, IDialog pDialog) throws Exception {
      return sendRequest(pSendParams, null, null, -1, pDialog);
   }

   @SuppressWarnings("unchecked")
   public HttpRespSimpleStatus sendRequest(Map<String, Object> pSendParams, IByteStream pStream, String pContentType, long pKnownLength,
         IDialog pDialog) throws Exception {
      String vUrlStr = (String) pSendParams.get("url");
      String vMeth = (String) pSendParams.get("method");
      // Without an explicit method, a body implies PUT and no body implies GET.
      if (vMeth == null) {
         vMeth = pStream != null ? "PUT" : "GET";
      }

      Map<String, String> vQSAddParams = (Map<String, String>) pSendParams.get("addQSParams");
      if (vQSAddParams != null) {
         String vQuery = new URL(vUrlStr).getQuery();
         StringBuilder vUrlSB = PoolBuffers.popStringBuilder();
         vUrlSB.append(vUrlStr);
         if (vQuery == null) {
            vUrlSB.append("?");
         } else if (!vQuery.isEmpty()) {
            vUrlSB.append("&");
         }
         Iterator<String> vKeys = vQSAddParams.keySet().iterator();
         while (vKeys.hasNext()) {
            String vKey = vKeys.next();
            vUrlSB.append(URLEncoder.encode(vKey, "UTF-8")).append("=").append(URLEncoder.encode(vQSAddParams.get(vKey), "UTF-8"));
            if (vKeys.hasNext()) {
               vUrlSB.append("&");
            }
         }
         vUrlStr = PoolBuffers.getStringAndFreeStringBuilder(vUrlSB);

      }

      Map<String, String> vQSParams = (Map<String, String>) pSendParams.get("setQSParams");
      // Runs after addQSParams, so it works on the extended query; the URL is rebuilt from
      // protocol, host, port and path plus the new query, and a port of -1 from getPort keeps the
      // default port.
      if (vQSParams != null) {
         URL vOldUrl = new URL(vUrlStr);
         String vQuery = vOldUrl.getQuery();
         HParamsQueryString vNewQs = new HParamsQueryString(vQuery);
         for (String vKey : vQSParams.keySet()) {
            vNewQs.setParam(vKey, vQSParams.get(vKey));
         }
         StringBuilder vSb = PoolBuffers.popStringBuilder();
         vSb.append(vOldUrl.getPath());
         vSb.append("?");
         vSb.append(vNewQs.toString());
         URL vNewUrl = new URL(vOldUrl.getProtocol(), vOldUrl.getHost(), vOldUrl.getPort(), PoolBuffers.getStringAndFreeStringBuilder(vSb));
         vUrlStr = vNewUrl.toString();
      }

      // The first control to answer TRUE allows and the first to answer FALSE denies; a null
      // answer passes to the next control, and if every control answers null the request is
      // refused.
      if (fUrlSecurityCtrls != null) {
         boolean vOk = false;
         for (IUrlSecurityCtrl vUrlSecurityCtrl : fUrlSecurityCtrls) {
            Boolean vResult = vUrlSecurityCtrl.isRequestable(vUrlStr, vMeth);
            if (vResult == Boolean.TRUE) {
               vOk = true;
               break;
            } else if (vResult == Boolean.FALSE) {
               break;
            }
         }
         if (!vOk) {
            throw new ScException("Send content to url '" + vUrlStr + "' is not allowed.");
         }
      }
      HttpURLConnection vCon;
      if (fSvcRemoteContent != null) {
         vCon = (HttpURLConnection) fSvcRemoteContent.openConnection(vUrlStr, true);
         if (vCon == null) {
            return new HttpRespSimpleStatus(403);
         }
      } else {
         // The direct path needs a non-null dialog to look up the authenticator, whose returned
         // connection is used in place of the plain one.
         vCon = (HttpURLConnection) new URL(vUrlStr).openConnection();
         ISvcAuthenticator vAuth = (ISvcAuthenticator) pDialog.getUniverse().getService("authenticator");
         if (vAuth != null) {
            vCon = (HttpURLConnection) vAuth.prepareConnection(vCon);
         }
      }
      vCon.setUseCaches(false);
      vCon.setAllowUserInteraction(false);
      // Redirects are not followed, so a 3xx status reaches the caller as is.
      vCon.setInstanceFollowRedirects(false);
      vCon.setRequestMethod(vMeth);
      Map<String, Object> vHeaders = (Map<String, Object>) pSendParams.get("headerProps");
      if (vHeaders != null) {
         for (Map.Entry<String, Object> vHeader : vHeaders.entrySet()) {
            // A collection value becomes several headers of the same name; any other value
            // replaces the header with its toString.
            if (vHeader.getValue() instanceof Collection) {
               for (String vValue : (Collection<String>) vHeader.getValue()) {
                  vCon.addRequestProperty(vHeader.getKey(), vValue);
               }
            } else {
               vCon.setRequestProperty(vHeader.getKey(), vHeader.getValue().toString());
            }
         }
      }
      // Set after headerProps, so an explicit content type or known length overrides a header of
      // the same name from the map.
      if (pContentType != null) {
         vCon.setRequestProperty("Content-type", pContentType);
      }
      if (pKnownLength >= 0) {
         vCon.setRequestProperty("Content-length", Long.toString(pKnownLength));
      }

      // Le contenu est d'abord écrit dans un fichier temporaire pour en connaître la longueur.
      if (pStream != null) {
         File vTmp = File.createTempFile("scSendReq", ".tmp");
         try {
            try (OutputStream vOut = new BufferedOutputStream(new FileOutputStream(vTmp))) {
               pStream.writeIn(vOut);
            }
            // Output must be enabled and the fixed length set before the output stream is opened;
            // the length used is the spooled file's, not pKnownLength.
            vCon.setDoOutput(true);
            vCon.setFixedLengthStreamingMode((long) vTmp.length());
            StreamUtils.write(new FileInputStream(vTmp), vCon.getOutputStream());
            vCon.getOutputStream().close();
         } finally {
            // The temporary file is deleted even when writing the body fails.
            vTmp.delete();
         }
      }
      vCon.connect();
      int vRespCode = vCon.getResponseCode();
      HttpRespGet vGetResult = new HttpRespGet(vRespCode);
      @SuppressWarnings("rawtypes")
      List vCookies = vCon.getHeaderFields().get("Set-Cookie");
      if (vCookies != null) {
         for (Object vCookie : vCookies) {
            vGetResult.addHeader("X-Proxied-Set-Cookie", (String) vCookie);
         }
      }
      vGetResult.setContentType(vCon.getContentType());
      // NB : la longueur est passée en long, même si elle ne tient pas dans un int.
      vGetResult.setLength(vCon.getContentLengthLong());
      // FIXME qd sont connus les codes > 400 et < 400 ? Le InputStream est peut-être vide?
      vGetResult.setInputStream(vRespCode >= 400 ? vCon.getErrorStream() : vCon.getInputStream());
      // Logging happens only after a response code is read, so requests that throw earlier or end
      // with the 403 above are not logged.
      pDialog.getUniverse().logActivity(SvcDialogBase.ACTLOGTYPE_svcDialog, pDialog, new SendRequestLogDatas(vUrlStr, vMeth));
      return vGetResult;
   }

   /**
    * Permet de redéfinir le paramétrage de la méthode sendRequest(Map<String, Object> pSendParams,
    * IByteStream pStream, String pContentType, long pKnownLength, IDialog pDialog) par une autre Map.
    * 
    * @param pBaseParams
    *           la table originale.
    * @param pOverrideParams
    *           la redéfinition du paramétrage.
    */
   @SuppressWarnings("unchecked")
   public static void overrideSendRequestMap(Map<String, Object> pBaseParams, Map<String, Object> pOverrideParams) {
      // Mutates pBaseParams in place. headerProps and addQSParams are merged into the base map's
      // existing inner map, which is created when absent; every other key, setQSParams included,
      // is replaced. For base {url:u1, headerProps:{A:1}} and override {url:u2,
      // headerProps:{B:2}}, the result is {url:u2, headerProps:{A:1, B:2}}.
      for (Map.Entry<String, Object> vEntry : pOverrideParams.entrySet()) {
         // On souhaite fusionner les paramètres suivants :
         if ("headerProps".equals(vEntry.getKey())) {
            if (pBaseParams.get("headerProps") == null) {
               pBaseParams.put("headerProps", new HashMap<String, Object>());
            }
            ((Map<String, Object>) pBaseParams.get("headerProps")).putAll((Map<String, Object>) vEntry.getValue());
         } else if ("addQSParams".equals(vEntry.getKey())) {
            if (pBaseParams.get("addQSParams") == null) {
               pBaseParams.put("addQSParams", new HashMap<String, Object>());
            }
            ((Map<String, Object>) pBaseParams.get("addQSParams")).putAll((Map<String, Object>) vEntry.getValue());
         }
         // Sinon on se contente de remplacer ou d'ajouter la valeur.
         else {
            pBaseParams.put(vEntry.getKey(), vEntry.getValue());
         }
      }
   }

}

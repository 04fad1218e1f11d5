/*
 * Sends an HTTP request described by a parameter map (url, method, timeout, addQSParams,
 * setQSParams, headerProps) through the remote content service and wraps the answer in an
 * HttpRespGet. The URL's query string is first extended, then edited, before a connection is
 * opened for internal use. An optional body is spooled to a temporary file so its length is fixed.
 * 301 and 302 answers are followed by hand up to SvcRemoteContent.sMaxRedirects. The response
 * status, either all headers or only cookies, content type, length and stream are copied into the
 * result, and the call is logged as dialog activity. overrideSendRequestMap merges two such
 * parameter maps.
 */
package eu.velvevo.core.service.remotecontent;

import com.velvevo.s.fw.utils.HParamsQueryString;

import eu.velvevo.commons.actlog.ActLogField;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.core.webdav.HttpRespError;
import eu.velvevo.core.webdav.HttpRespGet;
import eu.velvevo.core.webdav.HttpRespSimpleStatus;
import eu.velvevo.src.transform.TransformVolatileException;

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
 * Permet d'envoyer une requete HTTP à distance
 */
public class SendRequest{
  
  /**
   * Opens every connection, both the first one and one for each redirect.
   */
  protected ISvcRemoteContent fSvcRemoteContent;
  /**
   * When true every response header is copied; otherwise only Set-Cookie values are passed on,
   * renamed.
   */
  protected boolean fProxyAllHeaders = false;

  /**
   * Activity log entry; the ActLogField names are the keys under which the URL and method are
   * recorded.
   */
  public static class SendRequestLogDatas{
    @ActLogField("requestUrl")
    public String fRequestUrl;
    @ActLogField("requestMethod")
    public String fRequestMethod;

    public SendRequestLogDatas(String pRequestUrl, String pRequestMethod){
      this.fRequestUrl = pRequestUrl;
      this.fRequestMethod = pRequestMethod;
    }
  }

  public SendRequest(ISvcRemoteContent pSvcRemoteContent){
    fSvcRemoteContent = pSvcRemoteContent;
  }

  public void setSvcRemoteContent(ISvcRemoteContent pSvcRemoteContent){
    fSvcRemoteContent = pSvcRemoteContent;
  }
  
  public ISvcRemoteContent getSvcRemoteContent(){
    return fSvcRemoteContent;
  }

  /**
   * Envoie la requete decrite par pSendParams, sans corps.
   */
  public HttpRespSimpleStatus sendRequest(Map<String,Object> pSendParams, IDialog pDialog) throws Exception{
    return sendRequest(pSendParams, null, null, -1, pDialog);
  }

  public HttpRespSimpleStatus sendRequest(Map<String,Object> pSendParams, IByteStream pStream, String pContentType, long pKnownLength, IDialog pDialog) throws Exception{
    String vUrlStr = (String)pSendParams.get("url");
    String vMeth = (String)pSendParams.get("method");
    // Without an explicit method, a body implies PUT and no body implies GET.
    if(vMeth == null){
      vMeth = pStream != null ? "PUT" : "GET";
    }
    // Only the connect timeout is set from this value; reads are not bounded here.
    Integer vTimeout = (Integer)pSendParams.get("timeout");
    Map<String, String> vQSAddParams = (Map<String, String>) pSendParams.get("addQSParams");
    if(vQSAddParams != null){
      String vQuery = new URL(vUrlStr).getQuery();
      StringBuilder vUrlSB = PoolBuffers.popStringBuilder();
      vUrlSB.append(vUrlStr);
      if(vQuery == null) vUrlSB.append("?");
      // si vide, pas nécessaire de mettre un '&' car normalement vUrlSB se termine par '?'
      else if(!vQuery.isEmpty())  vUrlSB.append("&");
      for(Iterator it = vQSAddParams.keySet().iterator(); it.hasNext(); ){
        String vKey = (String)it.next();
        vUrlSB.append(URLEncoder.encode(vKey, "UTF-8"))
              .append("=")
              .append(URLEncoder.encode(vQSAddParams.get(vKey), "UTF-8"));
        if(it.hasNext()) vUrlSB.append("&");
      }
      vUrlStr = PoolBuffers.getStringAndFreeStringBuilder(vUrlSB);
    }
    
    
    // Ajoutons les paramètres QueryString donnés à notre URL
    Map<String, String> vQSParams = (Map<String, String>) pSendParams.get("setQSParams");
    // The existing query is parsed and each entry is applied with setParam. The URL is then
    // rebuilt from protocol, host, port and path, so user info and any fragment of the old URL are
    // not carried over. A "?" is always written.
    if(vQSParams != null){
      URL vOldUrl = new URL(vUrlStr);
      String vQuery = vOldUrl.getQuery();
      // regardons d'abord si des QueryString existent déjà, grâce à la classe HParamsQueryString
      HParamsQueryString vNewQs = new HParamsQueryString(vQuery);
      
      for(Iterator it = vQSParams.keySet().iterator(); it.hasNext(); ){
        String vKey = (String)it.next();
        vNewQs.setParam(vKey, vQSParams.get(vKey));
      }
      
      StringBuilder vSb = PoolBuffers.popStringBuilder();
      vSb.append(vOldUrl.getPath());
      vSb.append("?");
      vSb.append(vNewQs.toString());
      URL vNewUrl = new URL(vOldUrl.getProtocol(), vOldUrl.getHost(), vOldUrl.getPort(), PoolBuffers.getStringAndFreeStringBuilder(vSb));
      vUrlStr = vNewUrl.toString();
    }
    
    if(SvcRemoteContent.sTrace.isEnabled()) SvcRemoteContent.sTrace.publishDebug("RemoteContent url before rewriting : '" + vUrlStr + "'");
    try{
      // true requests internal-use rewriting; a null connection means no usable provider and is
      // reported as 403.
      HttpURLConnection vCon = (HttpURLConnection)fSvcRemoteContent.openConnection(vUrlStr, true);
      if(vCon == null){
        return new HttpRespSimpleStatus(403);
      }
      vCon.setUseCaches(false);
      vCon.setAllowUserInteraction(false);
      // Redirects are followed in the loop below so each new location goes through the service's
      // openConnection.
      vCon.setInstanceFollowRedirects(false);
      vCon.setRequestMethod(vMeth);
      if(vTimeout != null) vCon.setConnectTimeout(vTimeout);
      
      Map<String, Object> vHeaders = (Map<String, Object>)pSendParams.get("headerProps");
      if(vHeaders != null){
        // A Collection value adds one header line per element; any other value is set through
        // toString, replacing earlier values of that name.
        for(Map.Entry<String, Object> vHeader : vHeaders.entrySet()){
          if(vHeader.getValue() instanceof Collection){
            for(String vValue : (Collection<String>) vHeader.getValue()){
              vCon.addRequestProperty(vHeader.getKey(), vValue);
            }
          }else{
            vCon.setRequestProperty(vHeader.getKey(), vHeader.getValue().toString());
          }
        }
      }
      // Set after headerProps, so these values replace same-named entries from the map.
      if(pContentType != null){
        vCon.setRequestProperty("Content-type", pContentType);
      }
      // A negative length such as the -1 from the body-less overload means unknown and sends no
      // header.
      if(pKnownLength >= 0){
        vCon.setRequestProperty("Content-length", Long.toString(pKnownLength));
      }

      if(pStream != null){
        // Spooling to a temporary file gives the exact byte count required by
        // setFixedLengthStreamingMode; the finally block deletes the file even when writing fails.
        File vTmp = File.createTempFile("scSendReq", ".tmp");
        try{
          
          try(OutputStream vOut = new BufferedOutputStream(new FileOutputStream(vTmp));){
            pStream.writeIn(vOut);
          }
          vCon.setDoOutput(true);
          vCon.setFixedLengthStreamingMode(vTmp.length());
          StreamUtils.write(new FileInputStream(vTmp), vCon.getOutputStream());
          vCon.getOutputStream().close();
        }finally{
          vTmp.delete();
        }
      }
      vCon.connect();

      int vSt = vCon.getResponseCode();
      int vCountRedirect = 0;
      // Each hop disconnects, counts and resolves Location against vUrlStr. The next connection is
      // opened without internal-use rewriting and without the original method, headers or body.
      // With sMaxRedirects at 5, the sixth redirect throws.
      while(vSt == 302 || vSt == 301){
        vCon.disconnect();
        vCountRedirect++;
        String vNewLoc = vCon.getHeaderField("Location");
        if(SvcRemoteContent.sTrace.isEnabled()) SvcRemoteContent.sTrace.publishDebug("RemoteContent url return moved status (" + vSt + "): '" + vUrlStr + "'  ->  '" + vNewLoc + "'");
        if(vCountRedirect > SvcRemoteContent.sMaxRedirects){
          String vError = "Too many (" + vCountRedirect + ") recursive redirect 301 or 302.\nLast redirect : " + vUrlStr + " -> " + vNewLoc;
          if(SvcRemoteContent.sTrace.isEnabled()) SvcRemoteContent.sTrace.publishError(vError);
          throw new TransformVolatileException(vError);
        }
        URL vNewUrl = new URL(new URL(vUrlStr), vNewLoc);
        vCon = (HttpURLConnection)fSvcRemoteContent.openConnection(vNewUrl.toString(), false);
        // Unlike the first connection, a missing provider here throws, so the catch below answers
        // 520 instead of 403.
        if(vCon == null){
          String vError = "No provider found for redirected url '" + vNewUrl;
          if(SvcRemoteContent.sTrace.isEnabled()) SvcRemoteContent.sTrace.publishDebug(vError);
          throw new TransformVolatileException(vError);
        }
        vCon.connect();
        vSt = vCon.getResponseCode();
      }

      HttpRespGet vGetResult = new HttpRespGet(vSt);
      /**
       * On récupère tous les headers renvoyés par la requête
       * On les "inject" tels quels dans le headers de notre 
       * retour vers le serveur client initial qui avait lancé 
       * la requête via notre servlet proxy.
      */
      if(fProxyAllHeaders){
        // The null key holds the HTTP status line, which is skipped.
        for(String vHeaderName : vCon.getHeaderFields().keySet()) {
          if(vHeaderName == null) continue;
          for(String vHeaderValue : vCon.getHeaderFields().get(vHeaderName)) {
            vGetResult.addHeader(vHeaderName, vHeaderValue);
          }
        }
      } else {
        /**
         * On ne gère pour l'heure que les cookies.
         * Si on a un, ou des cookie(s),
         * on les envoie au client initial.
         * Pour n'avoir qu'un seul espace de cookie(s),
         * on "préfixe" le cookie original renvoyé 
         * par le serveur par le mot clé suivant :
         * X-Proxied-Set-Cookie
         */
        List<String> vCookies = vCon.getHeaderFields().get("Set-Cookie");
        if(vCookies != null){
          for(String vCookieHeaderValue : vCookies) {
            vGetResult.addHeader("X-Proxied-Set-Cookie", vCookieHeaderValue);
          }
        }
      }
      vGetResult.setContentType(vCon.getContentType());
      vGetResult.setLength(vCon.getContentLengthLong());
      // HttpURLConnection throws on getInputStream for status codes of 400 and above, so the body
      // is read from the error stream instead.
      vGetResult.setInputStream(vSt >= 400 ? vCon.getErrorStream() : vCon.getInputStream());
      // Logged only on success, with the URL after query edits but before any redirect.
      pDialog.getUniverse().logActivity(SvcDialogBase.ACTLOGTYPE_svcDialog, pDialog, new SendRequestLogDatas(vUrlStr, vMeth));
      return vGetResult;
    }catch(TransformVolatileException e){
      if(SvcRemoteContent.sTrace.isEnabled()) SvcRemoteContent.sTrace.publishDebug("RemoteContent url error : '" + e.getMessage() + "'");
      // Only TransformVolatileException becomes a 520 response; other exceptions reach the caller.
      return new HttpRespError(520, LogMgr.getMessage(e)).setSendXmlLog(true);
    }
  }
  
  /**
   * Se sert des valeurs données dans la deuxième MAP (pOverrideParams) pour compléter
   * les valeurs existantes de la première MAP, ou pour les ecraser si elles sont déjà présentes. 
   * INTEGRE UNE EXCEPTION A CE SUJET : POUR LES HEADERS, ON RAJOUTE LES VALEUR SANS ECRASER LES EXISTANTES.
   *   Ex : suite à l'écrasement de la map Y sur la map X :
   *        X = { 'headerProps' => { 'Cookie' => 'toto; titi; tata' } }
   */
  public static void overrideSendRequestMap(Map<String, Object> pBaseParams, Map<String, Object> pOverrideParams){
    // headerProps and addQSParams are merged into the base's nested maps, created as HashMap when
    // absent, and putAll replaces same-named keys. Other keys, including setQSParams, are replaced
    // whole. Base {method=GET, headerProps={A=1}} with override {method=POST, headerProps={B=2}}
    // gives {method=POST, headerProps={A=1, B=2}}.
    for(Map.Entry<String, Object> vEntry : pOverrideParams.entrySet()){
      if("headerProps".equals(vEntry.getKey())){
        if(pBaseParams.get("headerProps") == null)  pBaseParams.put("headerProps", new HashMap());
        ((Map) pBaseParams.get("headerProps")).putAll((Map) vEntry.getValue());
      } else if("addQSParams".equals(vEntry.getKey())) {
        if(pBaseParams.get("addQSParams") == null)  pBaseParams.put("addQSParams", new HashMap());
        ((Map) pBaseParams.get("addQSParams")).putAll((Map) vEntry.getValue());
      } else pBaseParams.put(vEntry.getKey(), vEntry.getValue());
    }
  }
  
  /**
   * Returns this so it can be chained after the constructor.
   */
  public SendRequest proxyAllHeaders(boolean pProxyAllHeaders){
    fProxyAllHeaders = pProxyAllHeaders;
    return this;
  }
}

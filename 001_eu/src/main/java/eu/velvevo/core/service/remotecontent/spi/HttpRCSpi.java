/*
 * Fetches remote content and metadata over http and https. getContent issues a GET and follows
 * 301, 302 and 307 by hand, counting hops against SvcRemoteContent.sMaxRedirects and giving each
 * target to whichever provider getProviderForRedirect picks. getHead does the same for HEAD but
 * only continues into another HttpRCSpi, and getFilename, getContentType, getStatus and
 * fillResDesc build on it. The depot queries append a query with addQueryToUrl and call getContent
 * requiring a depot. Metadata methods swallow errors, logging them only when tracing is enabled,
 * and return a fallback.
 */
package eu.velvevo.core.service.remotecontent.spi;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.util.SrcNodeOneShot;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.core.service.remotecontent.RemoteContentSpi;
import eu.velvevo.core.service.remotecontent.SvcRemoteContent;
import eu.velvevo.core.service.remotecontent.resdesc.RemoteResDescBase;
import eu.velvevo.core.service.remotecontent.resdesc.RemoteResDescHeadBase;
import eu.velvevo.src.transform.TransformVolatileException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HttpRCSpi extends RemoteContentSpi {

  /**
   * The presence of this response header marks a depot; getContent with pRequireDepot and
   * isFromScDepot test for it.
   */
  public static final String HEADER_X_SC_PORTAL = "X-ScPortal";

  @Override
  public boolean match(URL pUrl) {
    // Any scheme other than http or https is rejected before the inherited match rules run.
    if(!pUrl.getProtocol().equals("http") && !pUrl.getProtocol().equals("https")) return false;
    return super.match(pUrl);
  }
  
  @Override
  public boolean isRequestable(@NotNull URL pUrl) {
    return true;
  }

  @Override
  public ISrcNode getContent(@NotNull URL pUrl, boolean pRequireDepot, int pRedirectCounter) throws TransformVolatileException {
    try {
      // Only the first hop is rewritten for internal use; redirect targets are requested exactly
      // as resolved from Location.
      URL vUrl = pRedirectCounter == 0 ? rewriteUrlForInternalUse(pUrl) : pUrl;
      // prepareConnection gets the original pUrl, not the rewritten one.
      HttpURLConnection vConn = prepareConnection(vUrl.openConnection(), pUrl);
      try {
        // Must stay before the response code is read below, because reading it sends the request.
        vConn.setInstanceFollowRedirects(false);
        int vSt = vConn.getResponseCode();
        // Redirect statuses skip the depot check, because the recursive call checks the final
        // response with the same pRequireDepot.
        if(pRequireDepot && vSt != 302 && vSt != 301 && vSt != 307 && vConn.getHeaderField(HEADER_X_SC_PORTAL) == null) {
          String vError = "RemoteContent url is not a ScDepot : " + pUrl;
          if(SvcRemoteContent.sTrace.isEnabled())
            SvcRemoteContent.sTrace.publishError(vError);
          throw new TransformVolatileException(vError);
        }
        if(SvcRemoteContent.sTrace.isEnabled())
          SvcRemoteContent.sTrace.publishDebug("RemoteContent url return ("+vSt+"): '" + pUrl + "' : " + vConn.getContentLengthLong());
        if(vSt == 302 || vSt == 301 || vSt == 307) {
          vConn.disconnect();
          String vNewLoc = vConn.getHeaderField("Location");
          if(SvcRemoteContent.sTrace.isEnabled())
            SvcRemoteContent.sTrace.publishDebug("RemoteContent url return moved status (" + vSt + "): '" + pUrl + "'  ->  '" + vNewLoc + "'");
          // The first redirect gives counter 1; with sMaxRedirects = 3 the fourth redirect yields
          // 4 > 3 and fails, so at most sMaxRedirects hops are followed.
          int vRedirectCounter = pRedirectCounter + 1;
          if(vRedirectCounter > SvcRemoteContent.sMaxRedirects) {
            String vError = "Too many ("+vRedirectCounter+") recursive redirect 301 or 302.\nLast redirect : "+vUrl+" -> "+vNewLoc;
            if(SvcRemoteContent.sTrace.isEnabled())
              SvcRemoteContent.sTrace.publishError(vError);
            throw new TransformVolatileException(vError);
          }
          // Location is resolved against the URL actually requested, so a relative value such as
          // "/b" keeps that URL's host.
          URL vNewUrl = new URL(vUrl, vNewLoc);
          // The target may belong to another provider, which continues with the incremented
          // counter.
          RemoteContentSpi vRedirectProvider = getProviderForRedirect(vNewUrl);
          if(vRedirectProvider != null) {
            return vRedirectProvider.getContent(vNewUrl, pRequireDepot, vRedirectCounter);
          }
          String vError = "No provider found for redirected url '" + pUrl + "'.\nLast redirect : " + vUrl + " -> " + vNewLoc;
          if(SvcRemoteContent.sTrace.isEnabled())
            SvcRemoteContent.sTrace.publishDebug(vError);
          throw new TransformVolatileException(vError);
        }
        // Every other status from 300 up, for example 304 or 500, fails with its code.
        if(vSt >= 300) {
          throw new HttpVolatileException(vSt, pUrl.toExternalForm());
        }
        InputStream vInputStream = vConn.getInputStream();
        int vContentLength = vConn.getContentLength();
        // With no declared length (-1), the count of bytes readable without blocking is used
        // instead.
        if(vContentLength == -1) {
          vContentLength = vInputStream.available();
        }
        long vLastUpdt = vConn.getLastModified();
        // getLastModified gives 0 when the header is absent; that is mapped to -1.
        if(vLastUpdt == 0) {
          vLastUpdt = -1;
        }
        String vContentType = vConn.getContentType();
        if(vContentType == null) {
          vContentType = "application/octet-stream";
        } else {
          // Media type parameters are dropped: "text/html; charset=UTF-8" becomes "text/html".
          int vMediaTypeParamIdx = vContentType.indexOf(';');
          if(vMediaTypeParamIdx != -1)
            vContentType = vContentType.substring(0, vMediaTypeParamIdx);
        }
        // The open response stream is handed over unread, and the connection is not disconnected
        // on this path.
        return new SrcNodeOneShot(vInputStream, vContentLength, vLastUpdt, vContentType);
      } catch(FileNotFoundException e) {
        if(SvcRemoteContent.sTrace.isEnabled())
          SvcRemoteContent.sTrace.publishDebug("Remote content not found (404) : " + pUrl);
        // A FileNotFoundException raised by the connection is reported as a 404.
        throw new HttpVolatileException(404, pUrl.toExternalForm());
      }
    } catch(TransformVolatileException e) {
      // Volatile exceptions, including HttpVolatileException, pass through unchanged so callers
      // keep the status code.
      throw e;
    } catch(Exception e) {
      throw LogMgr.wrapMessage(e, "getContent failed for : " + pUrl);
    }
  }
  
  @Override
  public String getFilename(@NotNull URL pUrl) {
    try {
      // HEAD request with redirects followed; null when the limit is reached or the target is not
      // an HTTP provider.
      HttpURLConnection vConn = this.getHead(pUrl, 0);
      if(vConn != null) {
        try {
          // Only a 200 response is searched for a filename.
          if(vConn.getResponseCode() == 200) {
            String vDisposition = vConn.getHeaderField("Content-Disposition");
            if(vDisposition != null) {
              // For `attachment; filename="a.pdf"` the quotes are dropped, giving a.pdf; an unquoted
              // value is taken whole. A header that starts with filename= (index 0) is not used.
              int vFileNameIndex = vDisposition.indexOf("filename=");
              if(vFileNameIndex > 0) {
                int vStart = vFileNameIndex + 9;
                int vEnd = vDisposition.length();
                if(vDisposition.startsWith("\"", vStart)) {
                  vStart++;
                  vEnd--;
                }
                return vDisposition.substring(vStart, vEnd);
              }
            }
          }
        } finally {
          vConn.disconnect();
        }
      }
    } catch(Exception e) {
      if(SvcRemoteContent.sTrace.isEnabled()) {
        LogMgr.publishException(e, "getFilename failed for : " + pUrl);
      } else {
        LogMgr.removeException(e);
      }
    }
    // Reached on any non-200 status, missing header, failure or null connection: the inherited
    // naming applies.
    return super.getFilename(pUrl);
  }

  @Override
  public void fillResDesc(@NotNull URL pUrl, IJsonSerializer pJson) {
    // Configured descriptors are tried first, with no network access; the first one that returns
    // true ends the method.
    if(fResDescs != null) {
        for(RemoteResDescBase vResDec : fResDescs) {
            if(vResDec.fillResDesc(pUrl, pJson, fSvc)) {
                return;
            }
        }
    }
    try {
      HttpURLConnection vConn = this.getHead(pUrl, 0);
      // When the HEAD chain gives no connection, nothing is written to pJson at all.
      if(vConn == null) return;
      try {
        // The HEAD response has already been read in getHead, so this connect call is ignored on
        // the open connection.
        vConn.connect();
        if(fResDescHeads != null) {
          for(RemoteResDescHeadBase vResDec : fResDescHeads) {
            if(vResDec.fillResDesc(vConn, pUrl, pJson, fSvc)) {
              return;
            }
          }
        }
        // The header-based descriptors run in order, and the default fill applies only if none of
        // them returns true.
        RemoteResDescHeadBase.fillResDescHeadDefault(vConn, pUrl, pJson, fSvc);
      } finally {
        vConn.disconnect();
      }
    } catch(IOException e) {
      if(SvcRemoteContent.sTrace.isEnabled())
        SvcRemoteContent.sTrace.publishError("Remote content URL `%s` check in error: %s", pUrl, e.getLocalizedMessage());
      LogMgr.removeException(e);
      RemoteResDescBase.fillResDescNone(pUrl, pJson);
    } catch(Exception e) {
      LogMgr.publishException(e);
      RemoteResDescBase.fillResDescNone(pUrl, pJson);
    }
  }
    
  @Override
  public String getContentType(@NotNull URL pUrl) {
    try {
      HttpURLConnection vConn = this.getHead(pUrl, 0);
      if(vConn != null) {
        try {
          if(vConn.getResponseCode() == 200) 
            return vConn.getHeaderField("Content-Type");
        } finally {
          vConn.disconnect();
        }
      }
      return null;
    } catch(Exception e) {
      if(SvcRemoteContent.sTrace.isEnabled()) {
        LogMgr.publishException(e, "getContentType failed for : " + pUrl);
      } else {
        LogMgr.removeException(e);
      }
      return null;
    }
  }
  
  @Override
  public int getStatus(@NotNull URL pUrl) {
    try {
      HttpURLConnection vConn = this.getHead(pUrl, 0);
      if(vConn == null) return -1;
      try {
        // This is the status of the final non-redirect response, since getHead follows redirects.
        return vConn.getResponseCode();
      } finally {
        vConn.disconnect();
      }
    } catch(Exception e) {
      if(SvcRemoteContent.sTrace.isEnabled()) {
        LogMgr.publishException(e, "getStatus failed for : " + pUrl);
      } else {
        LogMgr.removeException(e);
      }
      return -1;
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public Map<String, Object> getScDepotInfoViews(@NotNull URL pUrl) {
    try {
      // pRequireDepot is true, so a non-depot response throws and ends in the empty map below.
      URL vUrlInfoViews = addQueryToUrl(pUrl, "infoViews");
      ISrcNode vInfosViewCo = getContent(vUrlInfoViews, true, 0);
      // When the retry also reports status -1, the result is null, which differs from the empty
      // map returned on errors.
      if(vInfosViewCo.getContentStatus() == -1) { // No content: retry with the "V=infoViews.json" query.
        vUrlInfoViews = addQueryToUrl(pUrl, "V=infoViews.json");
        vInfosViewCo = getContent(vUrlInfoViews, true, 0);
        if(vInfosViewCo.getContentStatus() == -1) {
          return null;
        }
      }
      try(InputStream vInfosViewStream = vInfosViewCo.newInputStream(false)){
        // The body is read as UTF-8 JSON; a value that is not an object fails the cast and also
        // yields the empty map.
        return (Map<String, Object>)new JsonParser().parseValue(StreamUtils.buildString(new InputStreamReader(vInfosViewStream,"UTF-8"),0));
      }
      
    } catch(Exception e) {
      if(SvcRemoteContent.sTrace.isEnabled()) {
        LogMgr.publishException(e, "getScDepotInfoViews failed for : " + pUrl);
      } else {
        LogMgr.removeException(e);
      }
      return Collections.EMPTY_MAP;
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public Map<String, Object> getScDepotNodeInfos(@NotNull URL pUrl) {
    try {
      URL vNodeInfosUrl = addQueryToUrl(pUrl, "nodeInfos");
      // Same lookup as getScDepotInfoViews but with no status check and no retry.
      ISrcNode vNodeInfosCo = getContent(vNodeInfosUrl, true, 0);
      try(InputStream vNodeInfosStream = vNodeInfosCo.newInputStream(false)){
        return (Map<String, Object>)new JsonParser().parseValue(StreamUtils.buildString(new InputStreamReader(vNodeInfosStream,"UTF-8"),0));
      }
    } catch(Exception e) {
      if(SvcRemoteContent.sTrace.isEnabled()) {
        LogMgr.publishException(e, "getScDepotNodeInfos failed for : " + pUrl);
      } else {
        LogMgr.removeException(e);
      }
      return Collections.EMPTY_MAP;
    }
  }
  
  @Override
  public String getPermaLink(@NotNull URL pUrl) {
    try {
      URL vUrlPermaLink = addQueryToUrl(pUrl, "permaLink");
      ISrcNode vPermaLinkCo = getContent(vUrlPermaLink, true, 0);
      // The depot's answer, read as UTF-8 text, is the permalink; the URL itself serves as the
      // fallback.
      if(vPermaLinkCo.getContentStatus() == -1) return pUrl.toExternalForm();
      try(InputStream vPermaLinkStream = vPermaLinkCo.newInputStream(false)){
        return StreamUtils.buildString(new InputStreamReader(vPermaLinkStream,"UTF-8"));
      }
    } catch(Exception e) {
      if(SvcRemoteContent.sTrace.isEnabled()) {
        LogMgr.publishException(e, "getPermaLink failed for : " + pUrl);
      } else {
        LogMgr.removeException(e);
      }
      return pUrl.toExternalForm();
    }
  }
  
  @Override
  public boolean isFromScDepot(@NotNull URL pUrl) {
    try {
      URL vUrl = rewriteUrlForInternalUse(pUrl);
      HttpURLConnection vConn = prepareConnection(vUrl.openConnection(), pUrl);
      // Unlike getHead, redirect following is not switched off here. Reading the header sends the
      // request.
      vConn.setRequestMethod("HEAD");
      String vHeader = vConn.getHeaderField(HEADER_X_SC_PORTAL);
      vConn.disconnect();
      return vHeader != null;
    } catch(Exception e) {
      if(SvcRemoteContent.sTrace.isEnabled()) {
        LogMgr.publishException(e, "isFromScDepot failed for : " + pUrl);
      } else {
        LogMgr.removeException(e);
      }
      // Any failure, including an unreachable host, counts as not a depot.
      return false;
    }
  }
  
  @Override
  public URLConnection openConnection(@NotNull URL pUrl, boolean pRewriteForInternalUse) throws TransformVolatileException {
    try {
      URL vUrl = pRewriteForInternalUse ? rewriteUrlForInternalUse(pUrl) : pUrl;
      // The connection is returned prepared but not yet connected; the cause of a failure is not
      // attached to the thrown exception.
      return prepareConnection(vUrl.openConnection(), pUrl);
    } catch(Exception e) {
      throw new TransformVolatileException("Unable to open a connection for : " + pUrl);
    }
  }

  /**
   * Returns the connection after the HEAD response is read, for any non-redirect status including
   * errors, and the caller must disconnect it. Returns null when the redirect limit is exceeded or
   * the target provider is not an HttpRCSpi; a ScDepotRCSpi qualifies.
   */
  protected HttpURLConnection getHead(URL pUrl, int pRedirectCounter) throws IOException {
    URL vUrl = pRedirectCounter == 0 ? rewriteUrlForInternalUse(pUrl) : pUrl;
    HttpURLConnection vConn = prepareConnection(vUrl.openConnection(), pUrl);
    vConn.setRequestMethod("HEAD");
    vConn.setInstanceFollowRedirects(false);
    int vSt = vConn.getResponseCode();
    if(vSt != 301 && vSt != 307 && vSt != 302) return vConn;
    vConn.disconnect();
    
    String vNewLoc = vConn.getHeaderField("Location");
    if(SvcRemoteContent.sTrace.isEnabled())
      SvcRemoteContent.sTrace.publishDebug("RemoteContent url return moved status (" + vSt + "): '" + pUrl + "'  ->  '" + vNewLoc + "'");
    int vRedirectCounter = pRedirectCounter + 1;
    if(vRedirectCounter > SvcRemoteContent.sMaxRedirects) {
      if(SvcRemoteContent.sTrace.isEnabled())
        SvcRemoteContent.sTrace.publishError("Too many ("+vRedirectCounter+") recursive redirect 301 or 302.\nLast redirect : "+vUrl+" -> "+vNewLoc);
      return null;
    }
    URL vNewUrl = new URL(vUrl, vNewLoc);
    RemoteContentSpi vRedirectProvider = getProviderForRedirect(vNewUrl);
    if(vRedirectProvider instanceof HttpRCSpi) {
      return ((HttpRCSpi)vRedirectProvider).getHead(vNewUrl, vRedirectCounter);
    }
    if(SvcRemoteContent.sTrace.isEnabled())
      SvcRemoteContent.sTrace.publishDebug("No provider found for redirected url '" + pUrl + "'.\nLast redirect : " + vUrl + " -> " + vNewLoc);
    return null;
  }
  
  /**
   * Prepares the connection and returns it as an http connection.
   */
  @Override
  protected HttpURLConnection prepareConnection(URLConnection pConn, URL pBeforeRewriteUrl) {
    // The cast relies on match limiting this provider to http and https URLs.
    return (HttpURLConnection)super.prepareConnection(pConn, pBeforeRewriteUrl);
  }  
  
  /**
   * Add a query to an url.
   * Keep the path and the fragment untouched.
   *
   * @param pUrl Absolute rewritten url.
   * @param pQuery The param query to add 
   * @return the url with the additional query
   * @throws Exception
   */
  protected URL addQueryToUrl(URL pUrl, String pQuery) throws Exception {
    StringBuffer vRelUri = new StringBuffer(pUrl.getPath());
    vRelUri.append('?');
    String vQuery = pUrl.getQuery();
    if(vQuery == null) {
      vRelUri.append(pQuery);
    } else {
      vRelUri.append(vQuery);
      vRelUri.append('&');
      vRelUri.append(pQuery);
    }
    String vRef = pUrl.getRef();
    if(vRef != null) {
      vRelUri.append('#');
      vRelUri.append(vRef);
    }
    return new URL(pUrl, vRelUri.toString());
  }  
}

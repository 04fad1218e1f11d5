package eu.velvevo.core.service.remotecontent.spi;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.util.SrcNodeNull;
import com.velvevo.src.helpers.util.SrcNodeOneShot;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.service.remotecontent.RemoteContentSpi;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Map;

/**
 * Fetches remote content over http or https, following 301 and 302 redirects by hand and only
 * while they stay on the same host.
 */
public class HttpRCSpi extends RemoteContentSpi {
  
  public static final String HEADER_X_SC_PORTAL = "X-ScPortal";

  public static TracePoint sTrace = TraceMgr.register(HttpRCSpi.class.getName());

  @Override
  public boolean match(URL pUrl) {
    // Only http and https are accepted; other protocols never reach super.match.
    if (!pUrl.getProtocol().equals("http") && !pUrl.getProtocol().equals("https")) {
      return false;
    }
    return super.match(pUrl);
  }

  @Override
  public boolean isRequestable(URL pUrl, String pMethod) {
    return true;
  }

  @Override
  public ISrcNode getContent(URL pUrl, boolean pRequireDepot) {
    try {
      URL vUrl = rewriteUrlForInternalUse(pUrl);
      int vCountRedirect = 0;
      do {
        // The connection opens the current, possibly redirected URL, but prepareConnection always
        // receives pUrl, the URL before rewriting.
        HttpURLConnection vConn = prepareConnection(vUrl.openConnection(), pUrl);
        try {
          vConn.setInstanceFollowRedirects(false); // ne fait pas le redirect automatiquement. Nous contrôlerons le redirect manuellement.
          // Reading the status sends the request. A 301/302 hop is followed without the depot
          // check; the response finally read must carry X-ScPortal.
          int vSt = vConn.getResponseCode();
          if (pRequireDepot && vSt != 302 && vSt != 301 && (vConn.getHeaderField(HEADER_X_SC_PORTAL) == null)) {
            if (sTrace.isEnabled())
              sTrace.publishError("RemoteContent url is not a ScDepot : " + pUrl);
            return new SrcNodeNull(); // On fait comme si c'était 404
          }
          // Only 301 and 302 are followed; any other status, other 3xx codes included, falls
          // through to reading the body.
          if (vSt == 302 || vSt == 301) {
            vCountRedirect++;
            final String vNewLoc = vConn.getHeaderField("Location");
            // The counter is tested after the increment, so 10 redirects are followed and the 11th
            // is refused.
            if (vCountRedirect > 10) { // limite à 10 redirects...sinon boucle infinie peut être...
              if (sTrace.isEnabled())
                sTrace.publishError("Too many (" + vCountRedirect + ") recursive redirect 301 or 302 for url '" + pUrl + "'.\nLast redirect : " + vUrl + " -> " + vNewLoc);
              return new SrcNodeNull(); // On fait comme si c'était 404
            }
            URL vNewUrl = new URL(vUrl, vNewLoc);
            // Only the host is compared, so a change of scheme or port on the same host is still
            // followed.
            if (!vNewUrl.getHost().equals(vUrl.getHost())) {
              if (sTrace.isEnabled())
                sTrace.publishError("RemoteContent with redirect to an other domain is not allowed : '" + pUrl + "' rewritten to '" + vUrl + "' redirected to '" + vNewUrl + "'");
              return new SrcNodeNull(); // On fait comme si c'était 404
            } else {
              if (sTrace.isEnabled())
                sTrace.publishDebug("RemoteContent url return moved status (" + vSt + "): '" + pUrl + "'  ->  '" + vNewLoc + "'");
            }
            vUrl = vNewUrl;
          } else {
            InputStream vInputStream = vConn.getInputStream();
            int vContentLength = vConn.getContentLength();
            // -1 means there is no Content-Length header. available() then gives only the bytes
            // readable without blocking, not the full length.
            if (vContentLength == -1)
              vContentLength = vInputStream.available();
            // Remarque : getLastModified renvoie 0, si la date n'est pas incluse...par exemple si c'est dynamique...
            // Dans ce cas, on remplace 0 par -1, car ISrcNode.getContentLastUpdate renvoie -1 si inconnu...
            long vLastUpdt = vConn.getLastModified();
            if (vLastUpdt == 0) {
              vLastUpdt = -1;
            }
            // On ne garde que le type de média, jusqu'au `;` qui introduirait des paramètres comme `; charset=UTF-8`.
            String vContentType = vConn.getContentType();
            if (vContentType == null) {
              vContentType = "application/octet-stream";
            } else {
              int vMediaTypeParamIdx = vContentType.indexOf(';');
              if (vMediaTypeParamIdx != -1) {
                vContentType = vContentType.substring(0, vMediaTypeParamIdx);
              }
            }

            return new SrcNodeOneShot(vInputStream, vContentLength, vLastUpdt, vContentType);
          }
        } catch (FileNotFoundException e) {
          // getInputStream throws FileNotFoundException for 404 and 410. Those become SrcNodeNull,
          // while other failures are wrapped at the outer catch.
          if (sTrace.isEnabled())
            sTrace.publishDebug("RemoteContent FileNotFound : ", pUrl);
          return new SrcNodeNull();
        }
      } while (true);
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "getContent failed for : " + pUrl);
    }
  }

  @Override
  public String getFilename(URL pUrl) {
    try {
      HttpURLConnection vConn = getHead(pUrl);
      try {
        if (vConn.getResponseCode() == 200) {
          String vDisposition = vConn.getHeaderField("Content-Disposition");
          if (vDisposition != null) {
            int vFileNameIndex = vDisposition.indexOf("filename=");
            if (vFileNameIndex > 0) {
              // "filename=" is 9 characters. When the value is quoted, the opening quote is skipped
              // and the last character dropped. For example, attachment; filename="a.pdf" gives a.pdf.
              int vStart = vFileNameIndex + 9;
              int vEnd = vDisposition.length();
              if (vDisposition.startsWith("\"", vStart)) {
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
    } catch (Exception e) {
      if (sTrace.isEnabled()) {
        LogMgr.publishException(e, "getFilename failed for : " + pUrl);
      } else {
        LogMgr.removeException(e);
      }
    }
    return super.getFilename(pUrl);
  }

  @Override
  public String getContentType(URL pUrl) {
    try {
      HttpURLConnection vConn = getHead(pUrl);
      try {
        if (vConn.getResponseCode() == 200) {
          // The raw header is returned with its parameters, unlike getContent, which keeps only
          // the media type.
          return vConn.getHeaderField("Content-Type");
        }
      } finally {
        vConn.disconnect();
      }
    } catch (Exception e) {
      if (sTrace.isEnabled()) {
        LogMgr.publishException(e, "getContentType failed for : " + pUrl);
      } else {
        LogMgr.removeException(e);
      }
    }
    return null;
  }

  @Override
  public int getStatus(URL pUrl) {
    try {
      HttpURLConnection vConn = getHead(pUrl);
      try {
        // This is the status of the final response once same-host redirects are resolved. -1 below
        // marks any failure.
        return vConn.getResponseCode();
      } finally {
        vConn.disconnect();
      }
    } catch (Exception e) {
      if (sTrace.isEnabled()) {
        LogMgr.publishException(e, "getStatus failed for : " + pUrl);
      } else {
        LogMgr.removeException(e);
      }
    }
    return -1;
  }

  @Override
  public Map<String, Object> getScDepotInfoViews(URL pUrl) {
    try {
      URL vUrlInfoViews = addQueryToUrl(pUrl, "V=infoViews.json"); // l'URL infoViews.json
      ISrcNode vInfosViewCo = getContent(vUrlInfoViews, true);
      // Status -1 means there is no depot content, which returns null, while any exception returns
      // an empty map.
      if (vInfosViewCo.getContentStatus() == -1)
        return null;
      InputStream vInfosViewStream = vInfosViewCo.newInputStream(false);
      String vInfoViewsStr = StreamUtils.buildString(new InputStreamReader(vInfosViewStream, "UTF-8"));
      vInfosViewStream.close();
      Map<String, Object> vInfoViews = (Map<String, Object>) new JsonParser().parseValue(vInfoViewsStr);
      return vInfoViews;
    } catch (Exception e) {
      if (sTrace.isEnabled()) {
        LogMgr.publishException(e, "getScDepotInfoViews failed for : " + pUrl);
      } else {
        LogMgr.removeException(e);
      }
    }
    return Collections.EMPTY_MAP;
  }

  @Override
  public String getPermaLink(URL pUrl) {
    try {
      URL vUrlPermaLink = addQueryToUrl(pUrl, "permaLink");
      ISrcNode vPermaLinkCo = getContent(vUrlPermaLink, true);
      // Without depot content the original URL stands as its own permalink; any exception gives ""
      // instead.
      if (vPermaLinkCo.getContentStatus() == -1)
        return pUrl.toExternalForm();
      InputStream vPermaLinkStream = vPermaLinkCo.newInputStream(false);
      String vPermaLinkStr = StreamUtils.buildString(new InputStreamReader(vPermaLinkStream, "UTF-8"));
      vPermaLinkStream.close();
      return vPermaLinkStr;
    } catch (Exception e) {
      if (sTrace.isEnabled()) {
        LogMgr.publishException(e, "getPermaLink failed for : " + pUrl);
      } else {
        LogMgr.removeException(e);
      }
    }
    return "";
  }

  @Override
  public boolean isFromScDepot(URL pUrl) {
    try {
      URL vUrl = rewriteUrlForInternalUse(pUrl);
      HttpURLConnection vConn = prepareConnection(vUrl.openConnection(), pUrl);
      vConn.setRequestMethod("HEAD");
      String vHeader = vConn.getHeaderField(HEADER_X_SC_PORTAL);
      vConn.disconnect();
      return vHeader != null;
    } catch (Exception e) {
      if (sTrace.isEnabled()) {
        LogMgr.publishException(e, "isFromScDepot failed for : " + pUrl);
      } else {
        LogMgr.removeException(e);
      }
    }
    return false;
  }
  
  @Override
  public URLConnection openUrlForInternalUse(URL pUrl) {
    try {
      URL vUrl = rewriteUrlForInternalUse(pUrl);
      return prepareConnection(vUrl.openConnection(), pUrl);
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "openUrl failed for : " + pUrl);
    }
  }

  /**
   * Permet d'appliquer la méthode HEAD sur une URL avec gestion des redirections 301 et 302. Appelant, c'est à lui de fermer la connexion avec disconnect()
   * 
   * Si un autre site est appelé à une redirection, il y aura une exception. Si trop de redirections, il y aura une autre exception.
   * 
   * @param pUrl
   *          L'url à appeler en HEAD.
   * @return La connexion à l'url, après résolution de la redirection, le cas échéant.
   * @throws Exception
   *           si ça se passe mal ! erreur de sécurité sur redirection
   */
  protected HttpURLConnection getHead(URL pUrl) throws Exception {
    URL vUrl = rewriteUrlForInternalUse(pUrl);
    int vCountRedirect = 0;
    do {
      HttpURLConnection vConn = prepareConnection(vUrl.openConnection(), pUrl);
      vConn.setRequestMethod("HEAD");
      vConn.setInstanceFollowRedirects(false); // ne fait pas le redirect automatiquement. Nous contrôlerons le redirect manuellement.
      int vSt = vConn.getResponseCode();
      if (vSt == 302 || vSt == 301) {
        vCountRedirect++;
        String vNewLoc = vConn.getHeaderField("Location");
        if (vCountRedirect > 10) { // limite à 10 redirects...sinon boucle infinie peut être...
          throw new ScException("Too many (" + vCountRedirect + ") recursive redirect 301 or 302 for url '" + pUrl + "'.\nLast redirect : " + vUrl + " -> " + vNewLoc);
        }
        URL vNewUrl = new URL(vUrl, vNewLoc);
        if (!vNewUrl.getHost().equals(vUrl.getHost())) {
          throw new ScException("RemoteContent with redirect to an other domain is not allowed : '" + pUrl + "' rewritten to '" + vUrl + "' redirected to '" + vNewUrl + "'");
        } else {
          if (sTrace.isEnabled())
            sTrace.publishDebug("RemoteContent url return moved status (" + vSt + "): '" + pUrl + "'  ->  '" + vNewLoc + "'");
        }
        vUrl = vNewUrl;
      } else {
        return vConn;
      }
    } while (true);
  }

  /**
   * Force le résultat à HttpURLConnection !!
   */
  @Override
  protected HttpURLConnection prepareConnection(URLConnection pConn, URL pBeforeRewriteUrl) throws Exception {
    // The cast throws ClassCastException for a non-HTTP connection; match admits only http and
    // https URLs.
    return (HttpURLConnection) super.prepareConnection(pConn, pBeforeRewriteUrl);
  }

  protected URL addQueryToUrl(URL pUrl, String pQuery) throws Exception {
    String vQuery = pUrl.getQuery();
    if (vQuery == null) {
      vQuery = pQuery;
    } else {
      // An existing query is kept in front: "a=1" plus "permaLink" gives "a=1&permaLink".
      vQuery = vQuery + "&" + pQuery;
    }
    // il faut décoder l'url car plus tard URI recodera le chemin et ne comprend pas comment ne pas recoder...
    final URI vUri = new URI(pUrl.getProtocol(), pUrl.getUserInfo(), pUrl.getHost(), pUrl.getPort(), URLDecoder.decode(pUrl.getPath(), "UTF-8"), vQuery, pUrl.getRef());
    URL vUrlInfoViews = vUri.toURL();
    return vUrlInfoViews;
  }

}

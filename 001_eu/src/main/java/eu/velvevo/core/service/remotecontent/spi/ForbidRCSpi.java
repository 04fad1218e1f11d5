/*
 * Remote content provider that refuses every URL. isRequestable is false, and both getContent and
 * openConnection throw TransformVolatileException naming the URL. The metadata queries return
 * null, -1 or false, and the resource description is filled as "none". Only getPermaLink gives a
 * usable value, which is the URL itself.
 */
package eu.velvevo.core.service.remotecontent.spi;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.core.service.remotecontent.RemoteContentSpi;
import eu.velvevo.core.service.remotecontent.resdesc.RemoteResDescBase;
import eu.velvevo.src.transform.TransformVolatileException;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ForbidRCSpi extends RemoteContentSpi {

  @Override
  public boolean isRequestable(@NotNull URL pUrl) {
    return false;
  }

  @Override
  public ISrcNode getContent(@NotNull URL pUrl, boolean pRequireDepot, int pRedirectCounter) throws TransformVolatileException {
    throw new TransformVolatileException("Access is denied for " + pUrl);
  }

  @Override
  public void fillResDesc(@NotNull URL pUrl, IJsonSerializer pJson) {
    RemoteResDescBase.fillResDescNone(pUrl, pJson);
  }

  /**
   * Not an override: it mirrors HttpRCSpi.getHead's shape and always yields no connection.
   */
  public HttpURLConnection getHead(URL pUrl, int pRedirectCounter) {
    return null;
  }

  @Override
  public String getContentType(@NotNull URL pUrl) {
    return null;
  }

  @Override
  public int getStatus(@NotNull URL pUrl) {
    // -1 stands for "no status", matching HttpRCSpi.getStatus on failure.
    return -1;
  }

  @Override
  public Map<String, Object> getScDepotInfoViews(@NotNull URL pUrl) {
    return null;
  }
  
  @Override
  public Map<String, Object> getScDepotNodeInfos(@NotNull URL pUrl) {
    return null;
  }

  @Override
  public String getPermaLink(@NotNull URL pUrl) {
    // The permalink is just the URL's external form, since nothing is fetched.
    return pUrl.toExternalForm();
  }
  
  @Override
  public boolean isFromScDepot(@NotNull URL pUrl) {
    return false;
  }
  
  @Override
  public URLConnection openConnection(@NotNull URL pUrl, boolean pRewriteForInternalUse) throws TransformVolatileException {
    throw new TransformVolatileException("Access is denied for " + pUrl);
  }
  
}

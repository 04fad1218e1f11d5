package eu.velvevo.core.service.remotecontent.resdesc;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.core.service.remotecontent.ISvcRemoteContent;
import eu.velvevo.core.service.remotecontent.SvcRemoteContentLoader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xml.sax.Attributes;

/**
 * Describes a remote resource from the answer to a HEAD request on it. Declared in a provider by
 * {@code <resDescHead class="..."/>}: the class is built with its constructor without parameter.
 */
public abstract class RemoteResDescHeadBase implements IRemoteResDesc {

  /**
   * Writes the description of pUrl (one JSON object) through pJson, from pConn, the answered HEAD
   * request.
   *
   * @return false when this descriptor can not describe pUrl: nothing is written and the next
   *         descriptor is tried.
   */
  public abstract boolean fillResDesc(HttpURLConnection pConn, URL pUrl, IJsonSerializer pJson, ISvcRemoteContent pSvc) throws IOException;

  /**
   * Reads the attributes of the resDescHead element declaring this descriptor. Nothing is read
   * here.
   */
  public void initFromXml(String pUri, String pLocalName, String pQName, Attributes pAttributes, SvcRemoteContentLoader pSvcLoader) {
  }

  /**
   * The description given when no descriptor knows the resource: url, aliasUrl (when the url has an
   * alias), status (the HTTP status) and, for a status below 300, type (the media type, without its
   * parameters), length (when known) and the web tag of the type (img, video, audio, pdf, site or
   * binary).
   */
  public static void fillResDescHeadDefault(HttpURLConnection pConn, URL pUrl, IJsonSerializer pJson, ISvcRemoteContent pSvc) throws IOException {
    String vUrl = pUrl.toExternalForm();
    // The alias is compared with equals below, so aliasUrl must never return null.
    String vAliasUrl = pSvc.aliasUrl(vUrl);
    int vStatus = pConn.getResponseCode();
    String vType = null;
    long vLength = -1;
    // For a status of 300 and above, neither type, length nor tags are read or written.
    if (vStatus < 300) {
      vType = pConn.getContentType();
      if (vType != null) {
        int vParams = vType.indexOf(';');
        // Drops the parameters: "text/html; charset=UTF-8" becomes "text/html".
        if (vParams >= 0) vType = vType.substring(0, vParams);
        vType = vType.trim();
      }
      // -1 when the server gives no length, and then no length key is written.
      vLength = pConn.getContentLengthLong();
    }
    pJson.startObject();
    pJson.key(url).valString(vUrl);
    if (!vAliasUrl.equals(vUrl)) pJson.key(aliasUrl).valString(vAliasUrl);
    pJson.key(status).valNumber(vStatus);
    // A type that is empty after trimming gives neither type nor tags.
    if (vType != null && !vType.isEmpty()) {
      pJson.key(type).valString(vType);
      // tags holds the single group web with one value, e.g. {"web":["img"]} for "image/png".
      pJson.key(tags).startObject().key(tag_web).startArray().valString(getWebTag(vType)).endArray().endObject();
    }
    if (vLength >= 0) pJson.key(length).valNumber(vLength);
    pJson.endObject();
  }

  /**
   * The value of the web tag for a media type: img, video, audio, pdf, site (HTML pages) or binary.
   */
  protected static String getWebTag(String pMediaType) {
    // Case-sensitive prefixes, so the type must be lower case: "Image/PNG" gives binary.
    if (pMediaType.startsWith("image/")) return tag_web_image;
    if (pMediaType.startsWith("video/")) return tag_web_video;
    if (pMediaType.startsWith("audio/")) return tag_web_audio;
    if (pMediaType.equals("application/pdf")) return tag_web_pdf;
    if (pMediaType.equals("text/html") || pMediaType.equals("application/xhtml+xml")) return tag_web_site;
    return tag_web_binary;
  }
}

package eu.velvevo.core.service.remotecontent.resdesc;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.core.service.remotecontent.ISvcRemoteContent;
import eu.velvevo.core.service.remotecontent.SvcRemoteContentLoader;

import java.net.URL;

import org.xml.sax.Attributes;

/**
 * Describes a remote resource without requesting its headers first (a provider tries these
 * descriptors before its HEAD request). Declared in a provider by
 * {@code <resDesc class="..."/>}: the class is built with its constructor without parameter.
 */
public abstract class RemoteResDescBase implements IRemoteResDesc {

  /**
   * Writes the description of pUrl (one JSON object) through pJson.
   *
   * @return false when this descriptor can not describe pUrl: nothing is written and the next
   *         descriptor is tried.
   */
  public abstract boolean fillResDesc(URL pUrl, IJsonSerializer pJson, ISvcRemoteContent pSvc);

  /**
   * Reads the attributes of the resDesc element declaring this descriptor. Nothing is read here.
   */
  public void initFromXml(String pUri, String pLocalName, String pQName, Attributes pAttributes, SvcRemoteContentLoader pSvcLoader) {
  }

  /**
   * Description of a resource that can not be reached or is not served: its url and the status -1.
   */
  public static void fillResDescNone(URL pUrl, IJsonSerializer pJson) {
    // Same description as the String form, with the url in its external form.
    fillResDescNone(pUrl.toExternalForm(), pJson);
  }

  /**
   * Description of a resource that can not be reached or is not served: its url and the status -1.
   */
  public static void fillResDescNone(String pUrl, IJsonSerializer pJson) {
    pJson.startObject();
    // url and status are the key names inherited from IRemoteResDesc.
    pJson.key(url).valString(pUrl);
    // -1 is not an HTTP status, so it marks a resource that gave no answer. Readers must not take
    // it for a server code.
    pJson.key(status).valNumber(-1);
    pJson.endObject();
  }
}

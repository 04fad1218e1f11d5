package eu.velvevo.core.service.remotecontent;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.src.transform.TransformVolatileException;

import java.util.Map;

/**
 * Access to remote resources keyed by url strings. Pass the same string given to getContent() to
 * the other getters, so they all describe the same resource.
 */
public interface IRemoteContent{
  /**
   * Retrieves the content of an external (transformed if necessary) resource. 
   *  - Filters can be triggered
   *  - Redirect are computed
   * @param pUrl the resource url
   * @param pInternalUse internal prefixes can be rewritten (so that the resource is available at internal ip adresses)
   */
  public ISrcNode getContent(String pUrl, boolean pInternalUse) throws TransformVolatileException;

  /**
   * Retrieves the content of an external (transformed if necessary) resource. 
   *  - Filters can be triggered
   *  - Redirect are computed (if local repository engine)
   * @param pUrl the resource url
   * @param pInternalUse internal prefixes can be rewritten (so that the resource is available at internal ip adresses)
   * @param pQsParams URLEncoded query-string params ada for SrcnnRequestRead-serv : [type="request-read"] [req] [paramscodage]=url
   */
  public ISrcNode getContent(String pUrl, boolean pInternalUse, TfmParams pQsParams) throws TransformVolatileException;
  
  /**
   * Writes a description of the resource at pUrl through pSerializer rather than returning a
   * value.
   */
  public void fillResDesc(String pUrl, IJsonSerializer pSerializer);
  
  /**
   * Retrieves the name of a resource by url : can be used later to fill
   * headers Content-Disposition.
   * @param pUrl
   * @return
   */
  public String getFilename(String pUrl);

  /**
   * Retrieves the content-type of a resource by url : can be used later to
   * fill headers Content-Disposition.
   * @param pUrl
   * @return
   */
  public String getContentType(String pUrl);
  
  /**
   * Retrieves the http status of url (200, 404, 403, etc).
   * @param pUrl
   * @return
   */
  public int getStatus(String pUrl);

  
  // Depot support
  /**
   * If the url points to a scdepot external url (category and views engine) then returns the locator of the view
   * @param pUrl The url (as it was used for getContent())
   * @param pView The wanted view (ex "limited")
   */
  public String getScDepotViewLocation(String pUrl, String pView);
  
  /**
   * If the url points to a scdepot external url (category and views engine) then returns the map of informations (about the depot node).
   * @param pUrl The url (as it was used for getContent())
   */
  public Map<String, Object> getScDepotNodeInfos(String pUrl);
  
  /**
   * If the url points to a scdepot external url (category and views engine) then returns the complete infos from the depot node.
   * @param pUrl The url (as it was used for getContent())
   */
  public Map<String, Object> getScDepotInfoViews(String pUrl);
  
  /**
   * Retrieves a link which points to a representation of a resource that is more stable than the resource url itself.
   * For example, this method is able to retrieve uuid-based url for resources referenced by pUrl from the Scenari depot. 
   * @param pUrl the resource url
   * @return the permalink, or the resource url itself if no more stable url can be found for this resource
   */
  public String getPermaLink(String pUrl);
  
  /**
   * Get a more recent url for an URL than {@link #getPermaLink(String)}.
   * This can be usefull when the permalink is a link to a snapshot, that can not be replaced by a more recent version of the resource.  
   * The url returned is suppose to point to a representation that is not up to date, and which could be replaced 
   * by an updated version of the referenced resource. 
   * For example, this method is able to retrieve uuid-based url for resources referenced by pUrl from the Scenari depot,
   * that will point to latest live version of the referenced resource.
   * @param pUrl the resource url
   * @return the updateablePermaLink, or the resource url itself if no more stable url can be found for this resource
   */
  public String getLiveLink(String pUrl);
  
  /**
   * Tells us if a url points to an element in a scdepot (category and views) engine.
   * @param pUrl The url (as it was used for getContent())
   * @return
   */
  public boolean isFromScDepot(String pUrl);

  
  // Portal support
  @Deprecated
  public boolean isFromScPortal(String pUrl);
  
  /**
   * If the url points to a scportal external url (category and views engine) then returns the locator of the view
   * @param pUrl The url (as it was used for getContent())
   * @param pView The wanted view (ex "@")
   */
  @Deprecated
  public String getScPortalViewLocation(String pUrl, String pView);
  
  /**
   * If the url points to a scportal external url (category and views engine) then returns the complete infos from the portal node.
   * The map contains < locator-view, url-view >.
   * @param pUrl The url (as it was used for getContent())
   */
  @Deprecated
  public Map<String, Object> getScPortalInfoViews(String pUrl);
  
  /**
   * Tells whether pUrl may be requested through this service. SendRequest does not call this
   * check: it relies on openConnection returning null, which it turns into a 403.
   */
  public boolean isRequestable(String pUrl);
}

package eu.velvevo.core.service.remotecontent;

import com.velvevo.src.ISrcNode;

import eu.velvevo.src.transform.TfmParams;

import java.util.Map;

/**
 * Interface permettant de charger les données brutes (exclusivement) désignées par une URL distante.
 *
 */
public interface IRemoteContent {

  /**
   * Lecture du contenu complet d'une ressource.
   *
   * @param pUrl   l'url du contenu à lire.
   * @param pRequireScDepot   true = on attend un contenu de ScDepot
   *
   * @return
   */
  public ISrcNode getContent(String pUrl, boolean pRequireScDepot);

  /**
   * Lecture du contenu d'une ressource et transformation de cette dernière à l'aide de paramètres de transformations volontaires.
   *
   * @param pUrl
   * @param pRequireScDepot   true = on attend un contenu de ScDepot
   * @param pTransformParams
   *
   * @return
   */
  public ISrcNode getContent(String pUrl, boolean pRequireScDepot, TfmParams pTransformParams);

  /**
   * Récupération de l'intitulé du fichier à travers son URL.
   *
   * @param pUrlSrc
   * @return
   */
  public String getFilename(String pUrlSrc);

  /**
   * Récupération du type Mime associé au contenu d'une ressource.
   *
   * @param pUrl
   * @return
   */
  public String getContentType(String pUrl);

  /**
   * Récupération du statut d'une URL.
   *
   * @param pUrl
   * @return
   */
  public int getStatus(String pUrl);

  /**
   * Lecture du code de vue ScDepot contenu dans une URL scPortal.
   *
   * @param pUrl
   * @param pStateName
   * @return
   */
  public String getScDepotViewLocation(String pUrl, String pStateName);

  /**
   * Lecture des informations transmises par ScDepot dans une URL scPortal.
   *
   * @param pUrl
   * @return
   */
  public Map<String, Object> getScDepotInfoViews(String pUrl);

  /**
   * Récupération du permalink
   *
   * @param pUrl
   * @return
   */
  public String getPermaLink(String pUrl);

  /**
   * Récupération du liveLink
   *
   * @param pUrl
   * @return
   */
  public String getLiveLink(String pUrl);

  /**
   * Identification des scPortal.
   *
   * @param pUrl
   * @return
   */
  public boolean isFromScDepot(String pUrl);

  /**
   *
   * @deprecated Utilisez {@link #isFromScDepot(String)}
   */
  @Deprecated
  public boolean isFromScPortal(String pUrl);

  /**
   * Lecture du code de vue ScDepot contenu dans une URL scPortal.
   *
   * @param pUrl
   * @param pStateName
   * @return
   * @deprecated Utilisez {@link #getScDepotViewLocation(String, String)}
   */
  @Deprecated
  public String getScPortalViewLocation(String pUrl, String pStateName);

  /**
   * Lecture des informations transmises par ScDepot dans une URL scPortal.
   *
   * @param pUrl
   * @return
   * @deprecated Utilisez {@link #getScDepotInfoViews(String)}
   */
  @Deprecated
  public Map<String, Object> getScPortalInfoViews(String pUrl);

}

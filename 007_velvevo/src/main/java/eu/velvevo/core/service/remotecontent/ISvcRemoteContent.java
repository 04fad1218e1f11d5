package eu.velvevo.core.service.remotecontent;

import java.net.URL;

/**
 * Interface de service de chargement des données brutes désignées par une URL distante.
 *
 */
public interface ISvcRemoteContent extends IRemoteContent {

  /**
   * Code naming this service. aliasUrl and unaliasUrl return their input unchanged when no alias
   * applies, so either can be given any URL string.
   */
  static final String SVCCODE_remoteContent = "remoteContent";

  /**
   * Application des règles de migrations
   *
   * @param pUrlSrc url source
   * @return l'url migrée, à utiliser pour appel ultérieur au service
   */
  String migrateUrl(String pUrlSrc);

  /**
   * Aliase une URL
   *
   * @param pUrlSrc
   * @return l'URL aliasée ou pUrlSrc si aucun alias ne correspond
   */
  String aliasUrl(String pUrlSrc);

  /**
   * DéAliase une URL
   *
   * @param pUrlSrc
   * @return l'URL déaliasée ou pUrlSrc si aucun alias ne correspond
   */
  String unaliasUrl(String pUrlSrc);

  /**
   * Permet d'obtenir la véritable url pour accéder à une ressource.
   *
   * Notamment, et dans le cas ou le service est Http, on peut écrire une url externe dans l'étude mais utiliser une url interne pour y accéder sur le
   * serveur.
   *
   * @param pUrlSrc
   * @return
   */
  URL rewriteUrlForInternalUse(String pUrlSrc);

}

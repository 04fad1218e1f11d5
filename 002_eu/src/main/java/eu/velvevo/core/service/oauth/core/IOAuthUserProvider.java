package eu.velvevo.core.service.oauth.core;

import java.util.Map;

/**
 * Optional extra step a provider can offer to enrich the user properties once the access token is
 * known.
 */
public interface IOAuthUserProvider {

  /**
   * Appelé après récupération d'un access token pour augmenter les propriétés de l'utilisateur avec
   * des propriété plus spécifiques concernant un provider particulier (p.e. nom/pnom, photo ...)
   *
   * @param pUser la map des propriétés OAuth de l'utilisateur
   * @return la même map complétée de propriétés supplémentaires
   * @throws Exception si problèmes
   */
  public Map<String, Object> fetchUserProps(Map<String, Object> pUser) throws Exception;
}

package eu.velvevo.core.service.captcha;

import java.util.Map;

/**
 * Un service capable de construire un code captcha en ne renvoyant que son code unique et vérifier une réponse à cette question.
 */
public interface ISvcCaptcha {
  // Public
  /**
   * Le codeTech de référence du service captcha.
   */
  public static final String SVCCODE_captcha = "captcha";

  /**
   * @param pParams les paramètres envoyés pour la vérification, dépend de l'implémentation du service Capatcha.
   * @return true si le captcha est valide.
   */
  public boolean checkValidity(Map<String, Object> pParams) throws Exception;
}

package eu.velvevo.core.service.spellcheck

interface ISpellchecker {

  companion object {
    /**
     * Code under which the service is declared in the universe.
     */
    val SVCCODE_spellchecker = "spellchecker"
  }

  /**
   * Correction des paragraphes
   *
   * @param paras Liste des paragraphes à analyser
   * @param lang Code iso (par exemple : "fr", "fr-FR", ...) ou valeur spéciale (par exemple : "auto")
   * @return La liste des erreurs détectées
   */
  fun spellcheck(paras: List<ISpellPara>, lang: String): ISpellResult

  /**
   * Test de disponibilité du service
   *
   * @param lang Code iso de la langue à tester (par exemple : "fr", "fr-FR")
   * @return true si le service est disponible
   */
  fun isAvailable(lang: String): Boolean
}

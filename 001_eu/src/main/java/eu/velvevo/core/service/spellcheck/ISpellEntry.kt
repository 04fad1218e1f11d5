package eu.velvevo.core.service.spellcheck

interface ISpellEntry {
  val title: String
  val para: ISpellPara
  /**
   * offset counts from the start of para, not of the whole request.
   */
  val offset: Int
  val length: Int
  // Explication technique de l'erreur
  val details: String?
  // Type d'erreur (faute, style, ...)
  val spellType: String?
  // Suggestions de correction
  val replacements: List<String>?
}

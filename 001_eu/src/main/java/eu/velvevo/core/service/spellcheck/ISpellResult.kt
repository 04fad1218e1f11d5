/*
 * A list of spell entries plus the detected language, the failure kind and a max-body flag.
 */
package eu.velvevo.core.service.spellcheck

interface ISpellResult : List<ISpellEntry> {
  val detectedLang: String?
  val failure: ESpellFailure?
  val maxBodyReached: Boolean
}

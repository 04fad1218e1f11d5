/*
 * A list of spell-check entries that also carries the detected language, any failure and a
 * truncation flag.
 */
package eu.velvevo.core.service.spellcheck

class SpellResult : ArrayList<ISpellEntry>(), ISpellResult {
  override var detectedLang: String? = null
  override var failure: ESpellFailure? = null
  override var maxBodyReached: Boolean = false
}

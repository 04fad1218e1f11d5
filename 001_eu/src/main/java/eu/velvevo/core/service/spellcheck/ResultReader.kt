/*
 * Reads a spellcheck JSON response into a SpellResult, storing the detected language code and
 * adding one LTSpellEntry per object in the matches array. offsets holds each paragraph's start,
 * in ascending order.
 */
package eu.velvevo.core.service.spellcheck

import eu.velvevo.commons.syntax.json.JsonHandlerStack

class ResultReader(
  val r: SpellResult,
  val offsets: IntArray,
  val paras: List<ISpellPara>,
  val maxReplacements: Int = 10 // nombre maximal de suggestions par erreur
) : JsonHandlerStack() {

  protected override fun xSetKey(key: CharSequence) {
    addInStack(key, "detectedLanguage", "code", "matches")
  }

  protected override fun xSetString(pValue: CharSequence) {
    if (keysEndsWith("detectedLanguage", "code")) {
      r.detectedLang = pValue.toString()
    }
  }

  protected override fun xStartObject2() {
    if (keysEndsWith("matches", null)) {
      r.add(LTSpellEntry(this).initHandlerInObject(fHolder) as LTSpellEntry)
    }
  }

}

/*
 * Fills one spellcheck match from JSON, using the key stack to route the message, issue type,
 * replacement values, offset and length into fields. The global offset is mapped to a paragraph
 * and a relative offset through the reader's sorted offsets.
 */
package eu.velvevo.core.service.spellcheck

import eu.velvevo.commons.syntax.json.JsonHandlerStack

class LTSpellEntry(val root: ResultReader) : JsonHandlerStack(), ISpellEntry {
  override var title = ""
  override lateinit var para: ISpellPara
  override var offset: Int = 0
  override var length: Int = 0
  override var details: String? = null
  override var replacements: ArrayList<String>? = null
  override var spellType: String? = null

  override fun xSetKey(key: CharSequence) {
    return addInStack(key, "message", "offset", "length", "replacements", "value", "issueType")
  }

  override fun xSetString(pValue: CharSequence) {
    if (keysAre("message")) {
      title = pValue.toString()

    } else if (keysAre("replacements", null, "value")) {
      val r = replacements ?: ArrayList<String>().also { replacements = it }
      // Suggestions past root.maxReplacements are dropped.
      if (r.size < root.maxReplacements) r.add(pValue.toString())

    } else if (keysEndsWith("issueType")) {
      spellType = pValue.toString()

    }
  }

  override fun xSetNumber(pValue: Double) {
    if (keysAre("offset")) {
      val ltOffset = pValue.toInt()
      val i = root.offsets.binarySearch(ltOffset)
      // An exact hit means the match starts at that paragraph's first character.
      if (i >= 0) {
        para = root.paras[i]
        offset = 0
      } else {
        // With offsets [0, 120, 300] and 150, binarySearch returns -3, so i = 1 and the offset is
        // 30 in the second paragraph.
        val i = -i - 2
        para = root.paras[i]
        offset = ltOffset - root.offsets[i]
      }

    } else if (keysAre("length")) {
      length = pValue.toInt()
    }
  }
}//class LTSpellEntry

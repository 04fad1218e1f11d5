/*
 * Text of one paragraph submitted for spellchecking.
 */
package eu.velvevo.core.service.spellcheck

interface ISpellPara {
  val paraText: CharSequence
}

/*
 * Base for hints that serialize themselves into a single JSON object: publish writes the type from
 * msgType, then calls the anchor, property and meta hooks in that order inside the same object, so
 * subclasses add fields by overriding those hooks.
 */
package eu.velvevo.core.hint

import eu.velvevo.commons.syntax.json.IJsonSerial

/**
 * Classe de base des Hint.
 * Classe contenant les donn√©es minimales d'un hint
 *
 */
abstract class Hint(
  override val label: String,
  override val familyKey: String,
  vars: Map<String, Any?>? = null
): IHint {

  override var hintId: Int = 0

  override var ignore = false

  val vars = vars

  abstract val msgType: String

  override fun publish(json: IJsonSerial) {
    json.obj {
      k("type").str(msgType)
      publishAnchor(this)
      publishProps(this)
      publishMetas(this)
    }
  }

  override fun equals(other: Any?): Boolean = if (other is Hint) {
    label == other.label &&
    ignore == other.ignore &&
    familyKey == other.familyKey &&
    msgType === other.msgType
  }
  else {
    false
  }

  /**
   * Hashing on label alone agrees with equals, because equal hints always share a label; hintId
   * and vars never affect equality or hashing.
   */
  override fun hashCode(): Int =  label.hashCode()

  open fun publishAnchor(json: IJsonSerial) {
  }

  protected open fun publishProps(json: IJsonSerial) {
    json.k("hintId").num(hintId)
    json.k("family").str(familyKey)
    json.k("label").str(label)
    // A null map omits the vars key, but an empty map is still written as an empty object.
    vars?.let {json.k("vars").obj(it)}

    if (ignore) {
      json.k("ignore").bool(true)
    }
  }

  protected open fun publishMetas(json: IJsonSerial) {
  }

}

/*
 * Base class for hints that publish themselves as one JSON object. The publish method writes the
 * type first, then calls the overridable anchor, property and metadata hooks in that order.
 */
package eu.velvevo.core.hint

import eu.velvevo.commons.syntax.json.IJsonSerial

abstract class Hint(
  override val label : String,
  override val familyKey : String,
  val vars : Map<String, Any>? = null
) : IHint {
  
  abstract val msgType : String
  
  override var hintId: Int = 0
  
  override var ignore = false
  
  override fun equals(other : Any?) : Boolean {
    return other is Hint && (
           other.label == label &&
           other.ignore == ignore &&
           other.familyKey == familyKey &&
           other.msgType === msgType)
  }
  
  /**
   * Only the label is hashed, which stays consistent with equals because equal hints share a
   * label.
   */
  override fun hashCode() = label.hashCode()
  
  open fun publishAnchor(json: IJsonSerial) {
  }

  protected open fun publishProps(json: IJsonSerial) {
    json.k("hintId").num(hintId)
    json.k("family").str(familyKey)
    json.k("label").str(label)
    // vars and ignore are written only when set, so an absent key means no vars or false.
    if (vars != null) json.k("vars").obj(vars)
    if (ignore) json.k("ignore").bool(true)
  }
  
  protected open fun publishMetas(json: IJsonSerial) {
  }
  
  override fun publish(json: IJsonSerial) {
    json.obj {
      k("type").str(msgType)
      publishAnchor(this)
      publishProps(this)
      publishMetas(this)
    }
  }
}

/*
 * A hint attached to a node of the ICoNode tree. It publishes the node's toXa form as the "start"
 * array, and the node's identity is part of equality.
 */
package eu.velvevo.core.hint

import eu.velvevo.commons.conode.ICoNode
import eu.velvevo.commons.conode.toXa
import eu.velvevo.commons.syntax.json.IJsonSerial

open class AnchoredHint(
  override val anchorNode : ICoNode,
  label : String, 
  familyKey : String,
  vars : Map<String, Any>? = null
) : Hint(label, familyKey, vars), IAnchoredHint {
  
  override val msgType : String get() = "hintAnnot"
  
  override fun publishAnchor(json: IJsonSerial) {
    json.k("start").arr(anchorNode.toXa())
  }

  override fun equals(other : Any?) : Boolean {
    // The anchor is compared by reference, so two hints are equal only if they share the same node
    // object.
    return other is AnchoredHint && (
           other.anchorNode === anchorNode &&
           other.label == label &&
           other.ignore == ignore &&
           other.familyKey == familyKey &&
           other.msgType === msgType)
  }

  override fun hashCode() = anchorNode.hashCode() + label.hashCode()
}

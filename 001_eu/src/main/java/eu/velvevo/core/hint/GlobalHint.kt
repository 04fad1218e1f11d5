/*
 * A hint with no anchor, published with the type "hintGlobal".
 */
package eu.velvevo.core.hint

open class GlobalHint(
  label : String, 
  familyKey : String,
  vars : Map<String, Any>? = null
) : Hint(label, familyKey, vars) {

  override val msgType : String get() = "hintGlobal"
  
}

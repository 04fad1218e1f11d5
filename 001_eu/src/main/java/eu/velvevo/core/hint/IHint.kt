package eu.velvevo.core.hint

import eu.velvevo.commons.syntax.json.IJsonSerial

interface IHint {
  /**
   * Unique label of this Hint within the [familyKey] group
   */
  val label : String
  
  /**
   * A family key to which this Hint belongs
   */
  val familyKey : String?

  /**
   * A flag to tell whether this Hint is ignored.
   */
  val ignore : Boolean
  
  /**
   * Hint compares label, ignore, family key and message type.
   */
  override fun equals(other : Any?) : Boolean
  
  /**
   * Must agree with equals; Hint hashes the label only.
   */
  override fun hashCode() : Int
  
  /**
   * Unique identifier used by an hint manager to communicate with this Hint's displayer.
   */
  var hintId: Int
  
  /**
   * Ask the Hint to publish itself through the [json] api.
   */
  fun publish(json: IJsonSerial)
}

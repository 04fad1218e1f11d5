/*
 * Mutable ILTConf whose public init methods pass each value through the matching normalizer before
 * storing it. fromMap fills all five settings from a property map in one call.
 */
package eu.velvevo.core.service.spellcheck

import eu.velvevo.commons.util.coder.ObjectConverter

open class LTConf : ILTConf {

  override var endPoint: String = ""
    protected set
  fun initEndPoint(endPoint: String) {
    this.endPoint = normEndPoint(endPoint)
  }

  override var userName: String? = null
    protected set
  fun initUserName(user: String?) {
    userName = normUserName(user)
  }


  override var apiKey: String? = null
    protected set
  fun initApiKey(key: String?) {
    apiKey = normApiKey(key)
  }

  override var dicts: String? = null
    protected set
  fun initDicts(dictionaries: String?) {
    dicts = normDicts(dictionaries)
  }


  /**
   * 60000 stays in effect until initMaxLength or fromMap supplies another value.
   */
  override var maxLength: Int = 60000
    protected set
  fun initMaxLength(len: Int) {
    maxLength = normMaxLength(len)
  }

  fun fromMap(props: Map<String, Any?>) {
    // endPoint must be present as a String, and a missing or non-string value makes this cast
    // throw.
    initEndPoint(props["endPoint"] as String)
    initUserName(props["userName"] as String?)
    initApiKey(props["apiKey"] as String?)
    initDicts(props["dicts"] as String?)
    // A missing maxLength keeps the current value.
    initMaxLength(ObjectConverter.getInt(props["maxLength"], maxLength))
  }

}

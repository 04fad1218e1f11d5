/*
 * Holds a spellcheck configuration that only this class or its subclasses can change. Each init
 * method runs its value through the matching ILTConf normaliser before storing it. fromMap fills
 * every field from a property map by calling those init methods.
 */
package eu.velvevo.core.service.spellcheck

import eu.velvevo.commons.util.coder.ObjectConverter

open class LTConf : ILTConf {

  override var endPoint: String = ""
    protected set

  override var userName: String? = null
    protected set

  override var apiKey: String? = null
    protected set

  override var dicts: String? = null
    protected set

  /**
   * Stays at 60000 unless initMaxLength or fromMap supplies another value.
   */
  override var maxLength: Int = 60000
    protected set

  fun initEndPoint(endPoint: String) {
    this.endPoint = normEndPoint(endPoint)
  }

  fun initUserName(user :String?) {
    this.userName = normUserName(user)
  }

  fun initApiKey(key :String?) {
    this.apiKey = normApiKey(key)
  }

  fun initDicts(dictionaries :String?) {
    this.dicts = normDicts(dictionaries)
  }

  fun initMaxLength(len :Int) {
    this.maxLength = normMaxLength(len)
  }

  fun fromMap(props: Map<String, Any?>) {
    // endPoint is required, because the cast to String throws if the key is missing or null; the
    // other string keys may be absent and become null.
    initEndPoint(props["endPoint"] as String)
    initUserName(props["userName"] as String?)
    initApiKey(props["apiKey"] as String?)
    initDicts(props["dicts"] as String?)
    // A missing maxLength keeps the current value.
    initMaxLength(ObjectConverter.getInt(props["maxLength"], maxLength))
  }

} // LTConf

package eu.velvevo.core.service.strongbox

/**
 * Provides simplified access to a strongbox entry.
 */
open class StrongboxEntry(boxCode : String, var entryCode : String, svcCode : String = "strongbox") : StrongboxBox(boxCode, svcCode) {
  @Suppress("unused") constructor() : this("app", "")

  protected var onChangeLstn : StrongboxListener? = null

  /**
   * Sets a callback for change. The callback is triggered even if unlocked is not changed but the content of the strongbox.
   * @param cb A callback for change event, or null to remove the listener.
   */
  fun onChange(cb : (() -> Unit)?) {
    // At most one listener is registered per instance; the previous one is removed before any new
    // one is added.
    onChangeLstn?.let { svc.listeners.remove(it) ; onChangeLstn = null }
    cb?.also {
      onChangeLstn = StrongboxListener { changedBox, changedEntry ->
        if((changedBox == null || changedBox == boxCode) && (changedEntry  == null || changedEntry == entryCode))
          cb()
      }.also(svc.listeners::add)
    }
  }

  /**
   * The entry data.
   */
  var entry : Map<String, Any?>?
    get() = svc.getDataEntry(boxCode, entryCode, false)
    set(value) { (svc as? ISvcStrongbox.IStrongboxEdit)?.setEntry(boxCode, entryCode, value as Map<String, Any>?) }

  /**
   * The entry data if available, null otherwise.
   */
  val entryIfAvailable : Map<String, Any?>?
    get() = if (available) svc.getDataEntry(boxCode, entryCode, false) else null

}

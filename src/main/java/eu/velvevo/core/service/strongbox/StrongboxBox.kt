package eu.velvevo.core.service.strongbox

import eu.velvevo.commons.util.lang.ScException
import eu.velvevo.core.universe.IUniverse

/**
 * Access to a box of a strongbox service, for the services that read their secrets in it: the
 * service is found by [initSvc] when the user of the box starts.
 */
open class StrongboxBox(val boxCode: String, val svcCode: String = "strongbox") {

  /**
   * Set by initSvc. Reading it before then throws UninitializedPropertyAccessException, so test
   * available first.
   */
  lateinit var svc: ISvcStrongbox

  /**
   * Finds the strongbox service svcCode of the universe.
   */
  fun initSvc(universe: IUniverse) {
    // A missing service and a service that is not a strongbox both end in this same exception.
    svc = universe.getService(svcCode) as? ISvcStrongbox ?: throw ScException("Svc '$svcCode' not a strongbox service or is missing")
  }

  /** True when the strongbox is found and opened. */
  val available: Boolean
    get() = this::svc.isInitialized && svc.isOpened()

}

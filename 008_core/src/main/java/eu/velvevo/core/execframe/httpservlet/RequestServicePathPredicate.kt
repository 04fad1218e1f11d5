/*
 * Matches a request whose path info starts with the URN of a service. The service is looked up by
 * code in the request's universe, and the code is read from the predicate expression and trimmed.
 */
package eu.velvevo.core.execframe.httpservlet

import eu.velvevo.commons.util.collections.IPredicate
import eu.velvevo.commons.util.collections.PredicateUtils
import eu.velvevo.commons.util.lang.MutableInt
import eu.velvevo.core.service.IService
import eu.velvevo.core.universe.IUniverse

internal class RequestServicePathPredicate(exp: CharSequence, offset: MutableInt, end: Int) : IPredicate<ScHttpRequest> {
  val svcCode: String = PredicateUtils.getStringParam(exp, offset, end).toString().trim()

  override fun match(pEntry: ScHttpRequest): Boolean {
    // recup path info sans slash en tete
    val pathInfo: String = pEntry.request.pathInfo ?: return false
    // Drops the first character, normally the slash, so "/orders/1" becomes "orders/1" and matches
    // a service URN "orders".
    val path = pathInfo.substring(1)

    // A path info of just "/", a missing universe or an unknown service code all give false.
    if (path.length > 0) {
      // recup du service
      val universe: IUniverse? = pEntry.universe
      val svc: IService? = universe?.getService(svcCode)

      if (svc != null) {
        // comparaison avec l'urn du service
        val svcUrn = svc.svcUrn
        if (path.startsWith(svcUrn))  {
          return true
        }
      }
    }
    return false
  }

}

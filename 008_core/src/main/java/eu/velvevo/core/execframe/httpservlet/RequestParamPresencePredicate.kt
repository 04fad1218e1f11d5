/*
 * Matches a request that carries a named request parameter, even when its value is empty.
 */
package eu.velvevo.core.execframe.httpservlet

import eu.velvevo.commons.util.collections.IPredicate
import eu.velvevo.commons.util.collections.PredicateUtils
import eu.velvevo.commons.util.lang.MutableInt

internal class RequestParamPresencePredicate(exp: CharSequence, offset: MutableInt, end: Int) : IPredicate<ScHttpRequest> {
  val param: String = PredicateUtils.getStringParam(exp, offset, end).toString().trim()

  override fun match(pEntry: ScHttpRequest): Boolean {
    // An empty or blank name matches every request.
    if (param.isEmpty() ) return true
    return pEntry.request.parameterMap.containsKey(param)
  }
}

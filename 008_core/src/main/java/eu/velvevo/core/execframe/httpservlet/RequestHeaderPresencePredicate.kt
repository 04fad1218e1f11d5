/*
 * Matches an HTTP request when a named header is present with a non-empty value. The header name
 * is read from the predicate expression and trimmed.
 */
package eu.velvevo.core.execframe.httpservlet

import eu.velvevo.commons.util.collections.IPredicate
import eu.velvevo.commons.util.collections.PredicateUtils
import eu.velvevo.commons.util.lang.MutableInt

internal class RequestHeaderPresencePredicate(exp: CharSequence, offset: MutableInt, end: Int) : IPredicate<ScHttpRequest> {
  val header: String = PredicateUtils.getStringParam(exp, offset, end).toString().trim()

  override fun match(pEntry: ScHttpRequest): Boolean {
    // A blank header name matches every request.
    if (header.isEmpty()) return true
    val header1: String? = pEntry.request.getHeader(header)
    return  header1 != null && header1.length > 0
  }
}

/*
 * Matches a request when the argument string appears anywhere in its request URL. The test is
 * case-sensitive and the argument is not trimmed.
 */
package eu.velvevo.core.execframe.httpservlet

import eu.velvevo.commons.util.collections.IPredicate
import eu.velvevo.commons.util.collections.PredicateUtils
import eu.velvevo.commons.util.lang.MutableInt

internal class RequestUrlContainsPredicate(exp: CharSequence, offset: MutableInt, end: Int) : IPredicate<ScHttpRequest> {
  val str: String = PredicateUtils.getStringParam(exp, offset, end).toString()

  override fun match(pEntry: ScHttpRequest): Boolean {
    val requestURL = pEntry.request.requestURL
    // The request URL excludes the query string, so parameters cannot be matched here.
    return  requestURL.contains(str)
  }
}

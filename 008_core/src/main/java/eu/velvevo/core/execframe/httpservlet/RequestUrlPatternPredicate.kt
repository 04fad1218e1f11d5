/*
 * Matches a request whose request URL, without its query string, fits a trimmed regular expression
 * from the predicate expression.
 */
package eu.velvevo.core.execframe.httpservlet

import eu.velvevo.commons.util.collections.IPredicate
import eu.velvevo.commons.util.collections.PredicateUtils
import eu.velvevo.commons.util.lang.MutableInt
import java.util.regex.Pattern

internal class RequestUrlPatternPredicate(exp: CharSequence, offset: MutableInt, end: Int) : IPredicate<ScHttpRequest> {
  val pattern: Pattern = Pattern.compile(PredicateUtils.getStringParam(exp, offset, end).toString().trim())

  override fun match(pEntry: ScHttpRequest): Boolean =  pattern.matcher(pEntry.request.requestURL).matches()
}

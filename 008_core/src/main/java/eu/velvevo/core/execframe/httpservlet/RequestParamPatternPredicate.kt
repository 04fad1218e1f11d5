/*
 * Matches a request whose parameter fully matches a regular expression. The name and pattern come
 * from one "name=regex" argument, split at its first '=', and both are trimmed.
 */
package eu.velvevo.core.execframe.httpservlet

import eu.velvevo.commons.util.collections.IPredicate
import eu.velvevo.commons.util.collections.PredicateUtils
import eu.velvevo.commons.util.lang.MutableInt
import java.util.regex.Pattern

internal class RequestParamPatternPredicate(exp: CharSequence, offset: MutableInt, end: Int) : IPredicate<ScHttpRequest> {
  val fullParam: String = PredicateUtils.getStringParam(exp, offset, end).toString()
  val sep: Int = fullParam.indexOf('=')
  val paramName: String = fullParam.substring(0, sep).trim()
  /**
   * The pattern is compiled once, when the predicate is built.
   */
  val pattern: Pattern = Pattern.compile(fullParam.substring(sep + 1).trim())

  override fun match(pEntry: ScHttpRequest): Boolean {
    // An absent parameter is tested as the empty string, so ".*" still matches it.
    val vP = pEntry.request.getParameter(paramName) ?: ""
    return pattern.matcher(vP).matches()
  }
}

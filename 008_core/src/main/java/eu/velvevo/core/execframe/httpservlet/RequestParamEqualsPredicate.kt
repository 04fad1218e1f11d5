/*
 * Matches a request whose parameter equals a given value. The name and value come from one
 * "name=value" argument read from the predicate expression.
 */
package eu.velvevo.core.execframe.httpservlet

import eu.velvevo.commons.util.collections.IPredicate
import eu.velvevo.commons.util.collections.PredicateUtils
import eu.velvevo.commons.util.lang.MutableInt

internal class RequestParamEqualsPredicate(exp: CharSequence, offset: MutableInt, end: Int) : IPredicate<ScHttpRequest> {
  val fullParam: String = PredicateUtils.getStringParam(exp, offset, end).toString()
  /**
   * The split is at the first '=', so "a=b=c" gives name "a" and value "b=c". Only the name is
   * trimmed.
   */
  val sep: Int = fullParam.indexOf('=')
  val paramName: String = fullParam.substring(0, sep).trim()
  val paramValue: String = fullParam.substring(sep + 1)

  override fun match(pEntry: ScHttpRequest): Boolean =  paramValue == pEntry.request.getParameter(paramName)

}

/*
 * Pairs a servlet request with an optional universe for predicate matching.
 */
package eu.velvevo.core.execframe.httpservlet

import eu.velvevo.core.universe.IUniverse
import javax.servlet.http.HttpServletRequest

class ScHttpRequest(
  val request: HttpServletRequest,
  val universe: IUniverse? = null
)

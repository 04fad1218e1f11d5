/*
 * Compiles text expressions into predicates that test an ScHttpRequest. FACTORY skips whitespace
 * and reads one word. It returns the predicate stored under that word in sVars, or hands the same
 * expression, offset and end to the factory stored under it in sFunctions. Each function factory
 * skips whitespace again and builds a private class whose constructor reads one string argument.
 * That argument is parsed once, when the predicate is built, so match only reads the request.
 */
package eu.velvevo.core.execframe.httpservlet

import eu.velvevo.commons.util.collections.IPredicate
import eu.velvevo.commons.util.collections.IPredicateFactory
import eu.velvevo.commons.util.collections.PredicateUtils.eatWhiteSpace
import eu.velvevo.commons.util.collections.PredicateUtils.getStringParam
import eu.velvevo.commons.util.collections.PredicateUtils.getWord
import eu.velvevo.commons.util.lang.MutableInt
import eu.velvevo.commons.util.lang.ScException
import java.util.regex.Pattern

object RequestPredicates {
  /**
   * sVars is checked before sFunctions, so a variable hides a function with the same name. A word
   * found in neither map throws ScException naming the word and the whole expression.
   */
  val FACTORY = IPredicateFactory<ScHttpRequest> { pExp, pOffset, pEnd ->
    eatWhiteSpace(pExp, pOffset, pEnd)
    val vWord = getWord(pExp, pOffset, pEnd).toString()
    if(vWord.isEmpty()) {
      // An empty word yields the shared always-true predicate, cast to this request type.
      IPredicate.PREDICATE_TRUE as IPredicate<ScHttpRequest>
    } else {
      sVars[vWord] ?: (sFunctions[vWord] ?: throw ScException("Unknown expression : $vWord in $pExp")).compilePredicate(pExp, pOffset, pEnd)
    }
  }

  /**
   * Entries here are returned as they are, with nothing more parsed after the word.
   */
  internal val sVars: MutableMap<String, IPredicate<ScHttpRequest>> = hashMapOf<String, IPredicate<ScHttpRequest>>()
  /**
   * Each key is the word an expression uses to call its factory, for example hasParam followed by
   * its string argument.
   */
  internal val sFunctions: MutableMap<String, IPredicateFactory<ScHttpRequest>> = hashMapOf<String, IPredicateFactory<ScHttpRequest>>().apply {
    this["hasParam"] = IPredicateFactory<ScHttpRequest> { pExp, pOffset, pEnd ->
      eatWhiteSpace(pExp, pOffset, pEnd)
      HasParam(pExp, pOffset, pEnd)
    }
    this["matchParam"] = IPredicateFactory<ScHttpRequest> { pExp, pOffset, pEnd ->
      eatWhiteSpace(pExp, pOffset, pEnd)
      MatchParam(pExp, pOffset, pEnd)
    }
    this["param"] = IPredicateFactory<ScHttpRequest> { pExp, pOffset, pEnd ->
      eatWhiteSpace(pExp, pOffset, pEnd)
      Param(pExp, pOffset, pEnd)
    }
    this["hasHeader"] = IPredicateFactory<ScHttpRequest> { pExp, pOffset, pEnd ->
      eatWhiteSpace(pExp, pOffset, pEnd)
      HasHeader(pExp, pOffset, pEnd)
    }
    this["svc"] = IPredicateFactory<ScHttpRequest> { pExp, pOffset, pEnd ->
      eatWhiteSpace(pExp, pOffset, pEnd)
      Svc(pExp, pOffset, pEnd)
    }
    this["matchPath"] = IPredicateFactory<ScHttpRequest> { pExp, pOffset, pEnd ->
      eatWhiteSpace(pExp, pOffset, pEnd)
      MatchPath(pExp, pOffset, pEnd)
    }
    this["containsPath"] = IPredicateFactory<ScHttpRequest> { pExp, pOffset, pEnd ->
      eatWhiteSpace(pExp, pOffset, pEnd)
      ContainsPath(pExp, pOffset, pEnd)
    }
  }

  private class HasParam(pExp: CharSequence, pOffset: MutableInt, pEnd: Int) : IPredicate<ScHttpRequest> {
    val param: String = getStringParam(pExp, pOffset, pEnd).toString().trim()
    override fun match(pEntry: ScHttpRequest): Boolean {
      // A blank parameter name matches every request; otherwise only the parameter's presence is
      // tested, not its value.
      if(this.param.isEmpty()) return true
      else return pEntry.request.parameterMap.containsKey(this.param)
    }
  }

  private class MatchParam(pExp: CharSequence, pOffset: MutableInt, pEnd: Int) : IPredicate<ScHttpRequest> {
    val fullParam = getStringParam(pExp, pOffset, pEnd).toString()
    /**
     * The argument must contain '=' and is split at the first one. For example "lang=fr|en" gives
     * the name lang and the pattern fr|en.
     */
    val sep = fullParam.indexOf('=')
    val paramName = fullParam.substring(0, sep).trim()
    val pattern = Pattern.compile(fullParam.substring(sep + 1).trim())

    /**
     * A missing parameter is tested as the empty string, so a pattern such as ".*" also matches
     * it. matches() requires the whole value to fit.
     */
    override fun match(pEntry: ScHttpRequest): Boolean = pattern.matcher(pEntry.request.getParameter(paramName) ?: "").matches()
  }

  private class Param(pExp: CharSequence, pOffset: MutableInt, pEnd: Int) : IPredicate<ScHttpRequest> {
    val fullParam = getStringParam(pExp, pOffset, pEnd).toString()
    val sep = fullParam.indexOf('=')
    val paramName = fullParam.substring(0, sep).trim()
    /**
     * The value is not trimmed, so "a= b" compares against " b". A missing parameter never equals
     * it.
     */
    val paramValue = fullParam.substring(sep + 1)

    override fun match(pEntry: ScHttpRequest): Boolean = paramValue == (pEntry.request.getParameter(paramName))
  }

  private class HasHeader(pExp: CharSequence, pOffset: MutableInt, pEnd: Int) : IPredicate<ScHttpRequest> {
    val header: String = getStringParam(pExp, pOffset, pEnd).toString().trim()
    override fun match(pEntry: ScHttpRequest): Boolean {
      if(this.header.isEmpty()) {
        return true
      } else {
        val header = pEntry.request.getHeader(this.header)
        // A header that is present but empty counts as absent.
        return header != null && !header.isEmpty()
      }
    }
  }

  private class Svc(pExp: CharSequence, pOffset: MutableInt, pEnd: Int) : IPredicate<ScHttpRequest> {
    /** Code du service à vérifier... */
    val svcCode = getStringParam(pExp, pOffset, pEnd).toString().trim()
    override fun match(pEntry: ScHttpRequest): Boolean {
      // -- Suppression du '/' ... si j'ai une urn...
      return pEntry.request.pathInfo?.substring(1).orEmpty().let { path ->
        if(!path.isEmpty()) {
          val svc = pEntry.universe?.getService(svcCode)
          // With no universe, or no service for the code, the test fails; otherwise the path must
          // start with the service's urn.
          if(svc != null) path.startsWith(svc.svcUrn!!) else false
        } else {
          false
        }
      }
    }
  }

  private class MatchPath(pExp: CharSequence, pOffset: MutableInt, pEnd: Int) : IPredicate<ScHttpRequest> {
    val pattern = Pattern.compile(getStringParam(pExp, pOffset, pEnd).toString().trim())
    /**
     * The pattern must match the whole request URL, including scheme and host.
     */
    override fun match(pEntry: ScHttpRequest): Boolean = pattern.matcher(pEntry.request.requestURL).matches()
  }

  private class ContainsPath(pExp: CharSequence, pOffset: MutableInt, pEnd: Int) : IPredicate<ScHttpRequest> {
    val str = getStringParam(pExp, pOffset, pEnd).toString()
    /**
     * This is a plain substring test on the request URL, with the argument untrimmed.
     */
    override fun match(pEntry: ScHttpRequest): Boolean = pEntry.request.requestURL!!.contains(str)
  }
}

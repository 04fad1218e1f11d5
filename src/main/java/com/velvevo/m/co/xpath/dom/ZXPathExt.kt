package com.velvevo.m.co.xpath.dom

import org.apache.xpath.Expression
import org.apache.xpath.XPathContext
import org.apache.xpath.objects.XNumber
import org.apache.xpath.objects.XObject
import org.apache.xpath.objects.XString
import java.util.WeakHashMap

/**
 * What the functions of this package need of Xalan's expressions and contexts beyond Xalan's own
 * API: writing an expression back as text, and properties kept for the time of one context (one
 * transformation or one evaluation).
 */

/** Properties of each context, dropped with the context. */
private val sGlobalProps = WeakHashMap<XPathContext, MutableMap<Any, Any?>>()

/**
 * Writes the expression as XPath text: the function's own text for the functions of this package,
 * the literal for strings and numbers, else the expression's toString().
 */
fun Expression.serialize(pOut: StringBuilder) {
  // ZXPath, XString and XNumber come before XObject because they are XObjects too. In a later
  // position their branches would never be reached.
  when (this) {
    is ZXPath -> serialize(pOut)
    is XString -> pOut.append('\'').append(str()).append('\'')
    is XNumber -> pOut.append(str())
    is XObject -> pOut.append(str())
    else -> pOut.append(toString())
  }
}

/** The property pKey of this context, null when none was put. */
fun XPathContext.getGlobalProp(pKey: Any): Any? = synchronized(sGlobalProps) { sGlobalProps[this]?.get(pKey) }

/** Puts the property pKey for the lifetime of this context. */
fun XPathContext.putGlobalProp(pKey: Any, pValue: Any?) {
  // The map of a context is created on its first put.
  synchronized(sGlobalProps) { sGlobalProps.getOrPut(this) { HashMap() }[pKey] = pValue }
}

/*
 * Formats a byte count as text for use as an XPath function. setArg binds arguments by position:
 * bytes, language, units list, number-format pattern and overall pattern. Only the first is
 * needed, and one to five are accepted. xExecute evaluates each bound argument against the context
 * and hands them to FileUtils.formatByteSize. A missing or empty byte value, or a null result,
 * yields XOBJECT_NULL.
 */
package com.velvevo.m.co.xpath.dom

import eu.velvevo.commons.util.lang.FileUtils
import eu.velvevo.xml.xpath.Expression
import eu.velvevo.xml.xpath.XPathContext
import eu.velvevo.xml.xpath.functions.WrongNumberArgsException
import eu.velvevo.xml.xpath.objects.XObject
import eu.velvevo.xml.xpath.objects.XString

/**
 * Converti une taille en octets au format texte donné
 */
class ZXPathFormatByteSize : ZXPath() {
  private var bytes: Expression? = null
  private var language: Expression? = null
  private var unitsList: Expression? = null
  private var numberFormatPatter: Expression? = null
  private var globalPattern: Expression? = null

  @Throws(WrongNumberArgsException::class)
  override fun checkNumberArgs(pArgNum: Int) {
    // The count is checked before the arguments are bound. Six arguments fail here, and setArg
    // rejects index 5 the same way.
    if (pArgNum < 1 || pArgNum > 5) throw WrongNumberArgsException("1 to 5")
  }

  @Throws(WrongNumberArgsException::class)
  override fun setArg(pArg: Expression, pArgNum: Int) {
    when
      (pArgNum) {
      0 -> bytes = pArg
      1 -> language = pArg
      2 -> unitsList = pArg
      3 -> numberFormatPatter = pArg
      4 -> globalPattern = pArg
      else -> throw WrongNumberArgsException("1 to 5")
    }
  }

  @Throws(Exception::class)
  override fun xExecute(pCtx: XPathContext): XObject {
    val bytes = this.bytes ?: return XOBJECT_NULL
    val bytesStr = bytes.execute(pCtx).str()
    if (bytesStr.isNullOrEmpty()) return XOBJECT_NULL
    val numberFormatPattern = this.numberFormatPatter?.execute(pCtx)?.str()
    val globalPattern = this.globalPattern?.execute(pCtx)?.str()
    val language = this.language?.execute(pCtx)?.str()
    // The evaluated object is cast to List<String>? without checking its elements.
    val unitsList = this.unitsList?.execute(pCtx)?.`object`() as List<String>?
    val res = FileUtils.formatByteSize(bytesStr.toLong(), numberFormatPattern, globalPattern, language, unitsList)
    return if (res != null) XString(res) else XOBJECT_NULL
  }
}

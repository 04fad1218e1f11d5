/*
 * Implements an XPath extension function that parses its first argument as a long and passes it to
 * FileUtils.formatByteSize, together with optional language, units list, number pattern and global
 * pattern. setArg stores the argument expressions by position, and xExecute evaluates them only
 * when the function runs.
 */
package com.velvevo.m.co.xpath.dom

import eu.velvevo.commons.util.lang.FileUtils
import org.apache.xpath.Expression
import org.apache.xpath.XPathContext
import org.apache.xpath.functions.WrongNumberArgsException
import org.apache.xpath.objects.XObject
import eu.velvevo.xml.xpath.objects.XString

class ZXPathFormatByteSize : ZXPath() {
    private var bytes: Expression? = null
    private var language: Expression? = null
    private var unitsList: Expression? = null
    private var numberFormatPatter: Expression? = null
    private var globalPattern: Expression? = null

    override fun checkNumberArgs(pArgNum: Int) {
        // Accepts one to five arguments; only the first is required.
        if (pArgNum < 1 || pArgNum > 5) {
            throw WrongNumberArgsException("1 to 5")
        }
    }

    override fun setArg(pArg: Expression, pArgNum: Int) {
        when (pArgNum) {
            0 -> bytes = pArg
            1 -> language = pArg
            2 -> unitsList = pArg
            3 -> numberFormatPatter = pArg
            4 -> globalPattern = pArg
            else -> throw WrongNumberArgsException("1 to 5")
        }
    }

    @Throws(Exception::class)
    public override fun xExecute(pCtx: XPathContext): XObject {
        val dBytes = bytes ?: return XOBJECT_NULL
        // The string value must parse as a long: "1024" works, while "1.5" or an empty string
        // makes toLong throw NumberFormatException.
        val dBytesStr = dBytes.execute(pCtx).str()
        var dPattern = numberFormatPatter?.execute(pCtx)?.str()
        var dGlobalPattern = globalPattern?.execute(pCtx)?.str()
        var dLanguage = language?.execute(pCtx)?.str()
        // The raw object is cast to List<String>?, so this argument must evaluate to such a list
        // or be absent.
        val dUnitsList = unitsList?.execute(pCtx)?.`object`()
        val dResult = FileUtils.formatByteSize(dBytesStr.toLong(), dPattern, dGlobalPattern, dLanguage, dUnitsList as List<String>?)
        // A null result from formatByteSize becomes XOBJECT_NULL.
        return if (dResult != null) XString(dResult) else XOBJECT_NULL
    }
}

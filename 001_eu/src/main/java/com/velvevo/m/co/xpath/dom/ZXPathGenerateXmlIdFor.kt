/*
 * Extends the XML id generator so that one key gives one id within an XPath context. The key is
 * the first argument, and the prefix goes into the parent's fPrefix. Generated ids are cached in a
 * map that is stored as a global property of the context, keyed by this class.
 */
package com.velvevo.m.co.xpath.dom

import org.apache.xpath.Expression
import org.apache.xpath.XPathContext
import org.apache.xpath.functions.WrongNumberArgsException
import org.apache.xpath.objects.XObject
import eu.velvevo.xml.xpath.objects.XString

import java.util.HashMap

class ZXPathGenerateXmlIdFor : ZXPathGenerateXmlId() {
    var fKey: Expression? = null

    override fun checkNumberArgs(pArgNum: Int) {
        // There is no lower bound, so a call with zero arguments is allowed.
        if (pArgNum > 2) throw WrongNumberArgsException("0, 1 our 2")
    }

    override fun setArg(pArg: Expression, pArgNum: Int) {
        when (pArgNum) {
            0 -> fKey = pArg
            1 -> fPrefix = pArg
            else -> throw WrongNumberArgsException("0, 1 our 2")
        }
    }

    public override fun xExecute(pCtx: XPathContext): XObject {
        // A missing or empty key skips the cache, and the parent generates a new id on every call.
        val dKey = fKey?.execute(pCtx)?.str() ?: ""
        if (dKey.isNotEmpty()) {
            val dGlobal = pCtx.getGlobalProp(ZXPathGenerateXmlIdFor::class.java)
            var dMap = (dGlobal as? MutableMap<String?, String?>)
            // For example, a second call with key "a" returns the id that was generated on the
            // first call.
            if (dMap != null && dMap.containsKey(dKey)) return XString(dMap[dKey]!!)
            if (dMap == null) {
                dMap = HashMap<String?, String?>()
                pCtx.putGlobalProp(ZXPathGenerateXmlIdFor::class.java, dMap)
            }
            // The cast to XString throws if the parent returns any other type.
            val dResultObj = super.xExecute(pCtx) as XString
            dMap.put(dKey, dResultObj.str())
            return XString(dMap[dKey])
        } else return super.xExecute(pCtx)
    }

    public override fun serialize(pOut: StringBuilder) {
        pOut.append("xmlIdFor(")
        fKey?.serialize(pOut)
        fPrefix?.let { pOut.append(", "); it.serialize(pOut) }
        pOut.append(")")
    }
}

/*
 * Reads a JSON object of tag keys into a ResDescTags, appending each string value under the most
 * recent key.
 */
package eu.velvevo.core.service.remotecontent.resdesc

import eu.velvevo.commons.syntax.json.JsonHandlerBase

internal class ResDescTagsHandler(val map: ResDescTags): JsonHandlerBase() {

    var currKey: String? = null
    val valHandler = object: JsonHandlerBase() {
        // A repeated key appends to its existing list.
        override fun xSetString(pValue: CharSequence) { currKey?.let { map.getOrPut(it){ ArrayList() }.add(pValue.toString())}}
    }

    override fun setKey(pKey: CharSequence) {
        currKey = pKey.toString()
        valHandler.initHandler(fHolder)
    }

}

/*
 * Fills a ResDescTags from JSON. setKey records the key and hands parsing to valHandler, which
 * appends each string value to that key's list and creates the list if it is absent.
 */
package eu.velvevo.core.service.remotecontent.resdesc

import eu.velvevo.commons.syntax.json.JsonHandlerBase

/**
 * Handler des champs `tags` des descriptions
 */
internal class ResDescTagsHandler(val map: ResDescTags) : JsonHandlerBase() {

	var currKey: String? = null
	val valHandler = object : JsonHandlerBase() {
		override fun xSetString(pValue: CharSequence) {
			// A string that arrives before any key is ignored.
			currKey?.let {
				map.getOrPut(it) { mutableListOf() }.add(pValue.toString())
			}
		}
	}

	override fun setKey(pKey: CharSequence) {
		currKey = pKey.toString()
		valHandler.initHandler(fHolder)
	}
}

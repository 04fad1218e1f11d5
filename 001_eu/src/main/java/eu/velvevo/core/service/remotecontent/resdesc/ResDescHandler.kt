/*
 * Fills a ResDesc from a JSON object: for each key it reads, setKey installs a handler for the
 * value that follows, and that handler stores the value on desc. Known keys map to fields or to
 * the tags and alts sub-handlers. Any other key goes through one shared customHandler into the
 * custom map.
 */
package eu.velvevo.core.service.remotecontent.resdesc

import eu.velvevo.commons.syntax.json.JsonHandlerBase
import eu.velvevo.commons.syntax.json.JsonStandardHandler.FragmentJsonStandardHandler

class ResDescHandler(val desc: ResDesc): JsonHandlerBase() {

    /**
     * Built on the first unknown key and reused after that; each later unknown key only resets it
     * with the map and the key name.
     */
    var customHandler: FragmentJsonStandardHandler? = null

    override fun setKey(pKey: CharSequence) {
        // Status arrives as a JSON number and is truncated by toInt, so 200.0 gives 200 and 2.9
        // gives 2.
        when(pKey) {
            "url" -> object : JsonHandlerBase() {override fun xSetString(pValue: CharSequence) { desc.url = pValue.toString()}}.initHandler(fHolder)
            "status" -> object : JsonHandlerBase() {override fun xSetNumber(pValue: Double) { desc.status = pValue.toInt()}}.initHandler(fHolder)
            "type" -> object : JsonHandlerBase() {override fun xSetString(pValue: CharSequence) { desc.type = pValue.toString()}}.initHandler(fHolder)
            "permaUrl" -> object : JsonHandlerBase() {override fun xSetString(pValue: CharSequence) { desc.permaUrl = pValue.toString()}}.initHandler(fHolder)
            "liveUrl" -> object : JsonHandlerBase() {override fun xSetString(pValue: CharSequence) { desc.liveUrl = pValue.toString()}}.initHandler(fHolder)
            "title" -> object : JsonHandlerBase() {override fun xSetString(pValue: CharSequence) { desc.title = pValue.toString()}}.initHandler(fHolder)
            "tags" -> ResDescTagsHandler(desc.tags).initHandler(fHolder)
            "alts" -> ResDescAltsHandler(desc).initHandler(fHolder)
            else -> {
                // Unknown keys are collected into the custom map; a non-HashMap custom value is replaced.
                @Suppress("UNCHECKED_CAST")
                val map = desc.custom as? HashMap<String, Any?> ?: HashMap<String,Any?>().also{desc.custom = it}
                (customHandler ?: FragmentJsonStandardHandler().also{it.initHandler(fHolder); customHandler = it}).reset(map, pKey.toString())
            }
        }
    }

}

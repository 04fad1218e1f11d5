/*
 * Fills ResDesc.alts from a JSON array of objects. Each object start appends a new ResDescAlt,
 * which receives the keys that follow. For each key a child handler is installed on fHolder:
 * "path" stores a string, "tags" fills the alt's tags, and any other key goes into the alt's
 * custom map.
 */
package eu.velvevo.core.service.remotecontent.resdesc

import eu.velvevo.commons.syntax.json.JsonHandlerBase
import eu.velvevo.commons.syntax.json.JsonStandardHandler.FragmentJsonStandardHandler

internal class ResDescAltsHandler(val desc: ResDesc) : JsonHandlerBase() {

    var alt: ResDescAlt? = null
    var customHandler: FragmentJsonStandardHandler? = null

    override fun xStartObject() {
        val alt = ResDescAlt()
        desc.alts.add(alt)
        this.alt = alt
    }

    override fun setKey(pKey: CharSequence) {
        // Keys that arrive before any object has started are ignored.
        val currAlt = alt ?: return;
        if (pKey == "path") {
            object: JsonHandlerBase() {
                override fun xSetString(pValue: CharSequence) {
                    currAlt.path = pValue.toString();
                }
            }.initHandler(fHolder)
        } else if (pKey == "tags") {
            ResDescTagsHandler(currAlt.tags).initHandler(fHolder)
        } else {
            // The initial empty map is not a HashMap, so on the first custom key it is replaced by
            // a new HashMap that later keys reuse.
            val custom = (
                    if (currAlt.custom is java.util.HashMap<String, Any?>) currAlt.custom as java.util.HashMap<String, Any?>
                    else java.util.HashMap<String, Any?>()
                            .also { currAlt.custom = it }
                    );

            // A single fragment handler is created on the first custom key and then reused, reset
            // to each new map and key.
            with(customHandler ?: FragmentJsonStandardHandler().also {
                it.initHandler(fHolder)
                customHandler = it
            }) {
                reset(custom, pKey.toString());
            }
        }
    }
}

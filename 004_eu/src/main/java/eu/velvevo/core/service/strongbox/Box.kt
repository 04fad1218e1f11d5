/*
 * Holds one strongbox's entries by code, together with optional default entries, and looks up the
 * box data first and the defaults second.
 */
package eu.velvevo.core.service.strongbox

import java.nio.file.Path
import java.util.HashMap

internal class Box(
    val code: String,
    val path: Path,
    var data: Map<String, Map<String, Any>>,
    val defaultData: HashMap<String, Map<String, Any>>?
) {
    /** Box entries merged over the default entries (box entries win). */
    fun boxData() : Map<String, Map<String, Any>> {
        return if(defaultData != null){
            var d = defaultData
            // With empty box data, the default map itself is returned, not a copy. For example,
            // box data {a} and defaults {a, b} give a new map holding the box's a plus the default
            // b.
            if(data.isNotEmpty()){
                d = HashMap(data).also {
                    defaultData.forEach{(k,v)-> it.putIfAbsent(k,v)}
                }
            }
            d
        }
        else data
    }
    fun entryData(entryCd: String) = data[entryCd] ?: defaultData?.get(entryCd)
}

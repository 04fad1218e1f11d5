/*
 * Holds a box's entries by code, filling gaps from optional defaults.
 */
package eu.velvevo.core.service.strongbox

import java.nio.file.Path

internal class Box(val code: String, val path: Path, var data : Map<String, Map<String, Any?>>, val defaultData : HashMap<String, Map<String, Any?>>?) {
  fun boxData() : Map<String, Map<String, Any?>> {
    if (defaultData != null) {
      // Empty data returns the defaults map itself; otherwise whole default entries are added only
      // under missing codes.
      return if (data.isEmpty()) defaultData
      else HashMap(data).also { defaultData.forEach(it::putIfAbsent) }
    }
    return data
  }
  fun entryData(entryCd : String) : Map<String, Any?>? {
    return data[entryCd] ?: defaultData?.get(entryCd)
  }
}

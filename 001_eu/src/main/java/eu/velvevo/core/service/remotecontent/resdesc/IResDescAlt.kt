/*
 * One alternative key of a remote object, written to JSON as a single object: the path, the tags
 * if any, then the custom entries.
 */
package eu.velvevo.core.service.remotecontent.resdesc

import eu.velvevo.commons.syntax.json.IJsonSerial

interface IResDescAlt : IResDescCommons {

    val path: String
    var custom: Map<String, Any?>

    fun toJson(json: IJsonSerial) {
        json.obj {
            k("path").str(path)

            if(tags.isNotEmpty()) k("tags").obj(tags)

            custom.forEach {(a, v) ->
                k(a).any(v)
            }
        }
    }
}

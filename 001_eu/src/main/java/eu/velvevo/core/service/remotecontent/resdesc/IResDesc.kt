package eu.velvevo.core.service.remotecontent.resdesc

import eu.velvevo.commons.syntax.json.IJsonSerial

interface IResDesc : IResDescCommons {

    val url: String

    /** An http code describing the result of the resolution of the url */
    val status: Int

    val permaUrl: String?
    val liveUrl: String?
    val type: String?

    val title: String?

    fun url(perma: Boolean) = if (perma) permaUrl ?: url else url;

    /** Gives the ability to add other custom attributes */
    val custom: Map<String, Any?>

    /** Alternative keys of the remote object */
    val alts: List<IResDescAlt>

    /**
     * Writes url and status always; permaUrl, type and title only when not null, tags only when
     * not empty, then each custom entry under its own key.
     */
    fun toJson(json: IJsonSerial) {
        json.obj {
            k("url").str(url)
            k("status").num(status)
            permaUrl?.also { k("permaUrl").str(it) }
            type?.also { k("type").str(it) }
            if(tags.isNotEmpty()) k("tags").obj(tags)
            title?.also { k("title").str(it) }

            // Alternatives are written as an array under "alts", one object per entry (as IResDescAlt.toJson), in list order.
            k("alts").arr(alts.map { alt -> linkedMapOf<String, Any?>("path" to alt.path).apply {
                if(alt.tags.isNotEmpty()) put("tags", alt.tags)
                putAll(alt.custom)
            } })

            // Custom keys come last and could repeat a standard key such as "url".
            custom.forEach {(a, v) ->
                k(a).any(v)
            }
        }
    }
}

package eu.velvevo.core.service.remotecontent.resdesc

import eu.velvevo.commons.syntax.json.IJsonSerial

/**
 * Extension de [IResDescCommons] propre à une ressource.
 */
interface IResDesc: IResDescCommons {
	val url: String
	val status: Int
	val permaUrl: String?
	val liveUrl: String?
	val type: String?
	val title: String?
	val alts: List<IResDescAlt>
	val custom: Map<String, Any?>

	/**
	 * With perma true and permaUrl null, this falls back to url.
	 */
	fun url(perma: Boolean) = if(perma) permaUrl ?: url else url

	/**
	 * Sérialise la description selon le schéma de description des ressources
	 */
	fun toJson(json: IJsonSerial) {
		json.obj {
			k("url").str(url)
			k("status").num(status)
			permaUrl?.let { k("permaUrl").str(it) }
			type?.let { k("type").str(it) }
			// An empty tags map is omitted rather than written as an empty object.
			if(tags.isNotEmpty()) k("tags").obj(tags)
			title?.let { k("title").str(it) }
			// IJsonSerial has no array start/end: each alternative goes in as the map IResDescAlt.toJson writes.
			k("alts").arr(alts.map { alt -> linkedMapOf<String, Any?>("path" to alt.path).apply {
				if(alt.tags.isNotEmpty()) put("tags", alt.tags)
				putAll(alt.custom)
			} })
			// Custom keys are written last and are not checked against the fixed keys above.
			custom.forEach { k(it.key).any(it.value) }
		}
	}
}

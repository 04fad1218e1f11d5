package eu.velvevo.core.service.remotecontent.resdesc

import eu.velvevo.commons.syntax.json.IJsonSerial

/**
 * Extension de [IResDescCommons] propre à une version d'une ressource.
 */
interface IResDescAlt : IResDescCommons {
	val path: String
	var custom: Map<String, Any?>

	/**
	 * Sérialise la description selon le schéma de description des ressources
	 */
	fun toJson(json: IJsonSerial) {
		json.obj {
			k("path").str(path)
			// An empty tags map is omitted, as in IResDesc.
			if(tags.isNotEmpty()) k("tags").obj(tags)
			// Custom keys are not checked against path or tags.
			custom.forEach { k(it.key).any(it.value) }
		}
	}
}

/*
 * Mutable resource version whose path, tags and custom data start empty.
 */
package eu.velvevo.core.service.remotecontent.resdesc

/**
 * Implémentation de [IResDescAlt].
 */
class ResDescAlt : IResDescAlt {
	override var path: String = ""
	override val tags = ResDescTags()
	override var custom = emptyMap<String, Any?>()
}

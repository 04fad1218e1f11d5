/*
 * Mutable resource description: status starts at -1 and the optional fields start null, so toJson
 * writes only url, status and an empty alts.
 */
package eu.velvevo.core.service.remotecontent.resdesc

/**
 * Implémentation de [IResDesc].
 */
class ResDesc(url: String) : IResDesc {
	override var url: String = url
	override var status: Int = -1
	override var permaUrl: String? = null
	override var liveUrl: String? = null
	override var type: String? = null
	override var title: String? = null
	override var tags = ResDescTags()
	override var alts = ArrayList<ResDescAlt>()
	override var custom = emptyMap<String, Any?>()
}

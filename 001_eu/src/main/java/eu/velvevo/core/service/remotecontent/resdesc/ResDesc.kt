/*
 * Mutable IResDesc filled in field by field while parsing JSON; status stays -1 until set, and
 * tags, alts and custom start empty.
 */
package eu.velvevo.core.service.remotecontent.resdesc

class ResDesc(override var url: String) : IResDesc {

    override var status: Int = -1
    override var permaUrl: String? = null
    override var liveUrl: String? = null
    override var type: String? = null
    override var title: String? = null

    override var tags = ResDescTags()
    override var alts: ArrayList<ResDescAlt> = arrayListOf()
    override var custom: Map<String, Any?> = mapOf()
}

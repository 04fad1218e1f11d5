/*
 * Mutable alternative key; path stays empty until the parser sets it.
 */
package eu.velvevo.core.service.remotecontent.resdesc

class ResDescAlt: IResDescAlt {

    override var path: String = ""
    override val tags = ResDescTags()
    override var custom: Map<String, Any?> = mapOf()

}

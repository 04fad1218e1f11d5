package eu.velvevo.core.service.remotecontent.resdesc

/** All ResDesc has tags */
interface IResDescCommons {
    /**
     * Shared by descriptions and their alternatives so both serialize tags the same way.
     */
    val tags: IResDescTags<*>
}

package eu.velvevo.core.service.remotecontent.resdesc

/**
 * Tags of a resource description: each tag group (see the tag_ constants of [IRemoteResDesc], e.g.
 * "web") mapped to its values, written as one JSON object.
 */
interface IResDescTags<V> : Map<String, V>

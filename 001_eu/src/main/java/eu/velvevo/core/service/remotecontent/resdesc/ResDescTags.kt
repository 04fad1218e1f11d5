/*
 * Maps each tag key to the list of string values read for it.
 */
package eu.velvevo.core.service.remotecontent.resdesc

class ResDescTags: HashMap<String,MutableList<String>>(), IResDescTags<MutableList<String>>

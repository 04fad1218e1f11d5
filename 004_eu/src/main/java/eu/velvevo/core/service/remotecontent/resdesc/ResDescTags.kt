/*
 * Tag map from each key to its list of string values.
 */
package eu.velvevo.core.service.remotecontent.resdesc

class ResDescTags : HashMap<String, MutableList<String>>(), IResDescTags

/*
 * Holds spellcheck server settings, which are an endpoint, optional credentials and dictionaries,
 * and a body size limit. Default normalizers are applied to values before they are stored, and
 * serialize writes the settings back out as JSON.
 */
package eu.velvevo.core.service.spellcheck

import com.velvevo.s.fw.utils.HUrl
import eu.velvevo.commons.syntax.json.IJsonSerial
import eu.velvevo.commons.syntax.json.kStr

interface ILTConf {
  val endPoint: String

  fun normEndPoint(endPoint: String): String {
    // Only one trailing slash is removed, so "api/" becomes "api" and "api//" becomes "api/".
    return if (endPoint.endsWith('/')) endPoint.substring(0, endPoint.length - 1) else endPoint
  }

  val userName: String?

  fun normUserName(user: String?): String? {
    return user
      ?.takeIf { !user.isNullOrEmpty() }
      ?.let { HUrl.encodeParam(it, "utf-8") } // Encodé pour être utilisable dans une URL
  }

  // Facultatif
  val apiKey: String?

  fun normApiKey(key: String?): String? {
    // Null and empty keys both map to null, and other keys are URL-encoded like the user name.
    return key
      ?.takeIf { !it.isNullOrEmpty() }
      ?.let { HUrl.encodeParam(it, "utf-8") }
  }

  // Facultatif
  val dicts: String?

  fun normDicts(dictionaries: String?): String? {
    return dictionaries
      ?.takeIf { !it.isNullOrEmpty() }
      ?.let { HUrl.encodeParam(it, "utf-8") }
  }

  // Nbre maximal de caractères autorisés par corps de requête
  val maxLength: Int

  fun normMaxLength(len: Int): Int {
    return len
  }

  // Sérialisation de la conf (inclut l'apiKey en clair)
  fun serialize(json: IJsonSerial) {
    json.obj {
      kStr("endPoint", endPoint)
      // Stored values are URL-encoded, so each is decoded before being written, and null stays
      // null.
      kStr("userName", userName?.let { encoded -> HUrl.decodeURI(encoded, "utf-8") })
      kStr("apiKey", apiKey?.let { encoded -> HUrl.decodeURI(encoded, "utf-8") })
      kStr("dicts", dicts?.let { encoded -> HUrl.decodeURI(encoded, "utf-8") })
      // A zero or negative limit is left out of the JSON.
      if (maxLength > 0) {
        k("maxLength").num(maxLength)
      }
    }
  }
}

/*
 * Normalises and serialises a spellcheck service configuration. Each norm function turns a raw
 * input into its stored form: the endpoint loses a trailing slash, and the user name, API key and
 * dictionary list become null when empty or are otherwise passed through HUrl.encodeParam with
 * UTF-8. serialize writes these stored values to a JSON object, running the encoded ones through
 * HUrl.decodeURI first.
 */
package eu.velvevo.core.service.spellcheck

import com.velvevo.s.fw.utils.HUrl

import eu.velvevo.commons.syntax.json.IJsonSerial
import eu.velvevo.commons.syntax.json.kStr

interface ILTConf {
  val endPoint : String
  val userName : String?
  val apiKey : String?
  val dicts : String?
  val maxLength : Int

  fun normEndPoint(endPoint: String): String {
    // Ne finit pas par '/'
    return if (endPoint.endsWith('/')) {
      endPoint.substring(0, endPoint.length -1)
    } else {
      endPoint
    }
  }

  fun normUserName(user :String?): String? {
    // Null and "" both give null, so an empty user name is stored the same way as no user name.
    return if (user.isNullOrEmpty()) {
      null
    } else {
      HUrl.encodeParam(user, "utf-8")
    }
  }

  fun normApiKey(key :String?): String? {
    return if (key.isNullOrEmpty()) {
      null
    } else {
      HUrl.encodeParam(key, "utf-8")
    }
  }

  fun normDicts(dictionaries :String?): String? {
    return if (dictionaries.isNullOrEmpty()) {
      null
    } else {
      HUrl.encodeParam(dictionaries, "utf-8")
    }
  }

  fun normMaxLength(len :Int): Int {
    return len
  }

  fun serialize(json: IJsonSerial) {
    json.obj {
      kStr("endPoint", endPoint)
      kStr("userName", userName?.let{ HUrl.decodeURI(it, "utf-8") })
      kStr("apiKey", apiKey?.let{ HUrl.decodeURI(it, "utf-8") })
      kStr("dicts", dicts?.let{ HUrl.decodeURI(it, "utf-8") })
      // A zero or negative maxLength is left out of the JSON.
      if (maxLength > 0) {
        k("maxLength").num(maxLength)
      }
    }
  }
} // ILTConf

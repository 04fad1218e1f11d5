/*
 * Sends paragraphs to a LanguageTool HTTP endpoint for checking and gathers the findings into a
 * SpellResult. Configuration is resolved from a dynamic source before a default one. The dynamic
 * source is a JSON file loaded at start or a strongbox entry, and it can be saved or removed at
 * runtime. initAndLinkSvcs must run before spellcheck so that svcRemote is bound. spellcheck
 * splits the paragraphs into batches under the configured maximum length, posts each batch as form
 * data and hands the JSON reply to ResultReader together with that batch's paragraph offsets.
 */
package eu.velvevo.core.service.spellcheck

import com.velvevo.s.fw.utils.HUrl

import eu.velvevo.commons.log.ILogMsg
import eu.velvevo.commons.log.LogMgr
import eu.velvevo.commons.stream.StreamUtils
import eu.velvevo.commons.stream.Utf8Writer
import eu.velvevo.commons.syntax.json.JsonParser
import eu.velvevo.commons.syntax.json.JsonReader
import eu.velvevo.commons.syntax.json.JsonSerial
import eu.velvevo.commons.util.lang.ScException
import eu.velvevo.core.service.IService
import eu.velvevo.core.service.ISvcDialog
import eu.velvevo.core.service.SvcBase
import eu.velvevo.core.service.remotecontent.ISvcRemoteContent
import eu.velvevo.core.service.strongbox.StrongboxEntry

import java.net.HttpURLConnection
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.isRegularFile

open class SvcSpellLT : SvcBase(), ISpellchecker {
  lateinit var svcRemote: ISvcRemoteContent
  var defaultLTConf: LTConf? = null
  var pathDynConf: Path? = null
  protected var dynLTConf: LTConf? = null
  var strongboxDefaultConf: StrongboxEntry? = null
  var strongboxDynConf: StrongboxEntry? = null

  override fun isAvailable(lang: String): Boolean {
    // True when any configuration source yields a value, because the whole elvis chain is compared
    // to null; lang is not consulted.
    return dynLTConf ?: defaultLTConf ?: strongboxDynConf?.entryIfAvailable ?: strongboxDefaultConf?.entryIfAvailable != null
  }

  fun getLTConfig() = getDynConfig() ?: getDefaultConfig()

  /**
   * A strongbox entry is parsed into a fresh LTConf on every call, and a file-loaded dynLTConf
   * takes priority over it.
   */
  fun getDynConfig() = dynLTConf ?: strongboxDynConf?.entryIfAvailable?.let { e -> LTConf().also { it.fromMap(e) } }

  fun getDefaultConfig() = defaultLTConf ?: strongboxDefaultConf?.entryIfAvailable?.let { e -> LTConf().also { it.fromMap(e) } }

  fun isDynConfigAllowed() = strongboxDynConf != null || pathDynConf != null

  override fun spellcheck(paras: List<ISpellPara>, lang: String): ISpellResult {
    val res = SpellResult()
    val lt = getLTConfig()
    if (lt != null) {
      var nextPara = 0
      // One HTTP request is sent per batch, and the loop stops at the first failure, so any later
      // paragraphs stay unchecked.
      while (nextPara < paras.size && res.failure == null) {
        try {
          // First paragraph of this request: the server's offsets only cover firstPara until nextPara.
          val firstPara = nextPara
          val conn = svcRemote.openConnection("${lt.endPoint}/v2/check", true) as HttpURLConnection
          conn.requestMethod = "POST"
          conn.setRequestProperty("content-type", "application/x-www-form-urlencoded")
          // offsets[i] is where paragraph i starts in this request's plain text, counting the
          // two-character separator; a 40-char paragraph at 0 puts the next one at 42.
          val offsets = IntArray(paras.size)
          var lastOffset = 0;
          conn.doOutput = true
          conn.outputStream.use {
            val w = Utf8Writer(it)
            w.append("language=")
            HUrl.encodeParamTo(lang, w)
            lt.userName?.also { w.append("&username=", it) }
            lt.apiKey?.also { w.append("&apiKey=", it) }
            lt.dicts?.also { w.append("&dicts=", it) }
            w.append("&text=")
            var textLen = 0
            while (nextPara < paras.size) {
              var p = paras[nextPara]
              var txt: CharSequence = p.paraText
              var newLen = txt.length + 2
              // With maxLength 100 and paragraphs of 40, 50 and 30 chars, newLen 42 and then 52
              // bring textLen to 94; 94+32 ≥ 100 breaks, so the third paragraph opens the next
              // request.
              if (textLen + newLen >= lt.maxLength) {
                if (textLen > 0) break
                // A lone paragraph too long for one request is cut to maxLength-2 chars, for
                // example 150 chars down to 98, which makes newLen exactly maxLength, and the
                // result is flagged.
                if (newLen >= lt.maxLength) {
                  res.maxBodyReached = true
                  txt = txt.subSequence(0, lt.maxLength - 2).toString()
                  newLen = txt.length + 2
                }
              }
              textLen += newLen
              offsets[nextPara] = lastOffset
              HUrl.encodeParamTo(txt.toString(), w)
              // Paragraphs are separated by an encoded blank line
              w.append("%0A%0A")
              lastOffset += txt.length + 2
              nextPara++
            }
          }
          // Statuses 400, 403 and 429 map to specific failures, and any other non-200 status
          // counts as the service being unavailable.
          when (conn.responseCode) {
            HttpURLConnection.HTTP_OK -> {
              val buf = StreamUtils.buildString(conn.inputStream.reader(StandardCharsets.UTF_8), conn.contentLength)
              JsonReader().also {
                // Only this batch's offsets and paragraphs are passed, which matches lastOffset
                // restarting at 0 for each request.
                ResultReader(res, offsets.copyOfRange(firstPara, nextPara), paras.subList(firstPara, nextPara)).initHandler(it)
              }.parseValue(buf)
            }
            HttpURLConnection.HTTP_BAD_REQUEST -> res.failure = ESpellFailure.langUnavailable
            HttpURLConnection.HTTP_FORBIDDEN -> res.failure = ESpellFailure.authFailed
            429 -> res.failure = ESpellFailure.quotaReached
            else -> res.failure = ESpellFailure.serviceUnavailable
          }
        } catch (e: Exception) {
          // Connection, I/O and parse errors end the loop in the same way as an error status.
          res.failure = ESpellFailure.serviceUnavailable
          LogMgr.publishException(e, "Fail to reach: ${lt.endPoint}")
        }
      }
    } else {
      res.failure = ESpellFailure.serviceNotConfigured
    }
    return res
  }

  override fun initAndLinkSvcs() {
    // Startup fails if no remoteContent service is registered.
    svcRemote = universe.getService("remoteContent") as? ISvcRemoteContent ?: throw ScException("No svc remoteContent found")
    strongboxDefaultConf?.initSvc(universe)
    strongboxDynConf?.initSvc(universe)
  }

  override fun startSvc(pNextSteps: MutableList<IService.ISvcCycleChainedStep>) {
    pathDynConf?.also { p ->
      try {
        // A missing file, or a read or parse error, leaves dynLTConf unchanged, and errors are
        // only logged as warnings.
        if (p.isRegularFile()) {
          val cdm = JsonParser().parseValue(Files.readString(p)) as Map<String, Any>
          dynLTConf = LTConf().also { it.fromMap(cdm) }
        }
      } catch (e: java.lang.Exception) {
        LogMgr.publishException(e, "Read LanguageTool config failed: $p", ILogMsg.LogType.Warning)
      }
    }
  }

  fun saveDynConfig(props: Map<String, Any>) {
    // With a strongbox, the raw map is stored there and neither the file nor dynLTConf is touched.
    // Otherwise the map is written as JSON to pathDynConf, creating parent directories, and
    // cached. With neither source, nothing happens.
    strongboxDynConf?.also { strongbox -> strongbox.entry = props }
      ?: pathDynConf?.also { p ->
        val conf = LTConf().also { it.fromMap(props) }
        if (!p.parent.exists()) Files.createDirectories(p.parent)
        Files.newBufferedWriter(p).use { conf.serialize(JsonSerial(it)) }
        dynLTConf = conf
      }
  }

  fun removeDynConfig() {
    // Clears every dynamic source, so getLTConfig falls back to the default configuration.
    strongboxDynConf?.also { strongbox -> strongbox.entry = null }
    dynLTConf = null
    pathDynConf?.also { p ->
      if (p.exists()) Files.delete(p)
    }
  }

  override fun newDialog(): ISvcDialog {
    return SvcSpellLTDialog(this)
  }

}

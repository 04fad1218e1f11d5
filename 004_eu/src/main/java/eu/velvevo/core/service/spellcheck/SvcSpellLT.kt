/*
 * Spellchecks paragraphs through a LanguageTool server's /v2/check endpoint, posting them in
 * batches that stay under the configured maximum length and parsing each JSON reply into one
 * shared SpellResult. The configuration is taken from the dynamic conf first and the default conf
 * second. startSvc loads the dynamic conf from pathDynConf, and saveDynConfig and removeDynConfig
 * write or clear it. initAndLinkSvcs must run before spellcheck, because it sets the lateinit
 * svcRemote.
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
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

/**
 * Spellcheck service backed by a LanguageTool server.
 */
open class SvcSpellLT : SvcBase(), ISpellchecker {
  lateinit var svcRemote : ISvcRemoteContent
  var defaultLTConf : LTConf? = null
  var pathDynConf : Path? = null
  protected var dynLTConf : LTConf? = null
  var strongboxDefaultConf : StrongboxEntry? = null
  var strongboxDynConf : StrongboxEntry? = null

  /**
   * The lang argument is ignored: this is true as soon as any of the four configuration sources
   * yields a value.
   */
  override fun isAvailable(lang : String): Boolean = dynLTConf != null || defaultLTConf != null || strongboxDynConf?.getEntryIfAvailable() != null || strongboxDefaultConf?.getEntryIfAvailable() != null

  fun getLTConfig () : LTConf? = getDynConfig() ?: getDefaultConfig()

  /**
   * A strongbox entry is parsed into a new LTConf on every call and is not cached in dynLTConf.
   */
  fun getDynConfig () : LTConf? {
    dynLTConf?.let { return it }
    return strongboxDynConf?.getEntryIfAvailable()?.let {
      val conf = LTConf()
      conf.fromMap(it)
      return conf
    }
  }

  fun getDefaultConfig () : LTConf? {
    defaultLTConf?.let { return it }
    return strongboxDefaultConf?.getEntryIfAvailable()?.let {
      val conf = LTConf()
      conf.fromMap(it)
      return conf
    }
  }

  /**
   * The conf is dynamic so the client-side needs to fetch the current conf
   */
  fun isDynConfigAllowed() : Boolean {
    return strongboxDynConf != null || pathDynConf != null
  }

  override fun spellcheck(paras: List<ISpellPara>, lang : String): ISpellResult {
    val res = SpellResult()
    // Without any configuration, the result carries serviceNotConfigured and no request is sent.
    val conf = getLTConfig() ?: return res.apply { failure = ESpellFailure.serviceNotConfigured }
    var offset = 0
    // Each pass posts one request for the next batch. The loop stops at the end of the list or at
    // the first failure, and matches from earlier batches stay in res.
    iParas@while (offset < paras.size && res.failure == null){
      try {
        // First paragraph of this request: the server's offsets only cover firstPara until offset.
        val firstPara = offset
        val urlLT = svcRemote.openConnection(conf.endPoint + "/v2/check", true)
        val conn = urlLT as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("content-type", "application/x-www-form-urlencoded")
        // Indexed by the global paragraph index, each slot holds that paragraph's character offset
        // inside the current request's text.
        val paraOffsets = IntArray(paras.size)
        var runningOffset = 0
        conn.doOutput = true
        conn.outputStream.use { os ->
          Utf8Writer(os).let { r ->
            r.append("language=", lang)
            conf.userName?.let {
              r.append("&username=", it)
            }
            conf.apiKey?.let {
              r.append("&apiKey=", it)
            }
            conf.dicts?.let {
              r.append("&dicts=", it)
            }
            r.append("&text=")
            var bodySize = 0
            iBody@ while (offset < paras.size) {
              val para = paras[offset]
              var txt : CharSequence = para.paraText
              // Sizes count characters before URL encoding, and each paragraph is followed by two
              // newlines, sent as %0A%0A.
              var pSize = txt.length + 2// including the 2 last \n
              // a single para longer than allowed is shortened
              if (bodySize + pSize >= conf.maxLength) {
                if (bodySize > 0) break@iBody
                if (pSize >= conf.maxLength) {
                  res.isMaxBodyReached = true
                  txt = txt.subSequence(0, conf.maxLength - 2).toString()
                  pSize = txt.length + 2
                }
              }
              bodySize += pSize
              paraOffsets[offset] = runningOffset
              HUrl.encodeParamTo(txt, r)
              r.append("%0A%0A")
              runningOffset += txt.length + 2
              offset++
            }
          }
        }
        conn.connect()
        // Any status other than 200 sets a failure, which ends the outer loop.
        when (conn.responseCode){
          200 ->{
            val json = StreamUtils.buildString(InputStreamReader(conn.inputStream, StandardCharsets.UTF_8), conn.contentLength)
            JsonReader().let { jrh ->
              ResultReader(res, paraOffsets.copyOfRange(firstPara, offset), paras.subList(firstPara, offset)).initHandler(jrh)
              jrh.parseValue(json)
            }
          }
          400 -> res.failure = ESpellFailure.langUnavailable
          403 -> res.failure = ESpellFailure.authFailed
          429 -> res.failure = ESpellFailure.quotaReached
          else ->{
            res.failure = ESpellFailure.serviceUnavailable
          }
        }

      } catch (exc : Exception) {
        res.failure = ESpellFailure.serviceUnavailable
        LogMgr.publishException(exc, "Fail to reach: ${conf.endPoint}")
      }
    }
    return res
  }

  /*********** Svc Stuff ************/

  override fun initAndLinkSvcs() {
    // Startup fails if no remoteContent service exists.
    this.svcRemote = universe.getService("remoteContent") as? ISvcRemoteContent ?: throw ScException("No svc remoteContent found")
    strongboxDefaultConf?.initSvc(getUniverse())
    strongboxDynConf?.initSvc(getUniverse())
  }

  override fun startSvc(pNextSteps : List<IService.ISvcCycleChainedStep>) {
    // A missing or non-regular file leaves dynLTConf unchanged. Read or parse errors are only
    // logged as warnings, so the service still starts.
    pathDynConf?.let { path ->
      try {
        if(Files.isRegularFile(path)){
          JsonParser().parseValue(Files.readString(path)).let {
            @Suppress("UNCHECKED_CAST")
            (it as  Map<String, Any?>).let { props ->
              val conf = LTConf()
              conf.fromMap(props)
              dynLTConf = conf
            }
          }
        }
      } catch (exc : Exception){
        LogMgr.publishException(exc, "Read LanguageTool config failed: $path", ILogMsg.LogType.Warning)
      }
    }
  }

  /**
   * The strongbox takes precedence over the file. With neither set, nothing is stored.
   */
  fun saveDynConfig(props : Map<String, Any>) {
    if(strongboxDynConf != null) {
      strongboxDynConf!!.setEntry(props)
    } else if (pathDynConf != null) {
      this.pathDynConf!!.let { p ->
        val conf = LTConf()
        conf.fromMap(props)
        // Missing parent directories are created before the JSON file is written, and the parsed
        // conf is then cached in dynLTConf.
        if(!Files.exists(p.parent))
          Files.createDirectories(p.parent)
        Files.newBufferedWriter(p).use { w ->
          conf.serialize(JsonSerial(w))
        }
        this.dynLTConf = conf
      }
    }

  }

  /**
   * Clears the strongbox entry, the cached conf and the file, so getDynConfig falls back to
   * nothing.
   */
  fun removeDynConfig() {
    strongboxDynConf?.let {
      it.setEntry(null)
    }
    this.dynLTConf = null
    pathDynConf?.let { p ->
      if(Files.exists(p)) Files.delete(p)
    }
  }

  override fun newDialog(): ISvcDialog  = SvcSpellLTDialog(this)

}

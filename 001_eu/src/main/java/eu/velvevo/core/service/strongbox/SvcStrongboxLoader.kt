/*
 * Builds or reuses an SvcStrongbox from SAX configuration events. The root element selects the
 * service by code, and later elements fill in its storage path, pass settings and initial users.
 * An initEntry element only records its box and entry codes. Its text is gathered by characters
 * and parsed as JSON when an element ends, then passed to initEntry.
 */
package eu.velvevo.core.service.strongbox

import eu.velvevo.commons.syntax.json.JsonParser
import eu.velvevo.commons.util.coder.Base64
import eu.velvevo.commons.util.lang.Options
import eu.velvevo.core.service.SvcLoaderBase
import org.xml.sax.Attributes

class SvcStrongboxLoader : SvcLoaderBase() {
  val svc get() =  (fCurrentService as SvcStrongbox)

  override fun xStartElement(pUri: String, pLocalName: String, pQName: String, pAttributes: Attributes): Boolean {
    when {
      isRootElt() -> {
        // A root named strongbox keeps a SvcStrongbox that is already current, and its attributes
        // are not read.
        if (pLocalName == "strongbox" && fCurrentService is SvcStrongbox) return true
        val cd = pAttributes.getValue("code") ?: "strongbox"
        // Reuses the service under this code (default "strongbox") when it is a SvcStrongbox;
        // otherwise a new one is declared under that code.
        fCurrentService = (fUniverse.getService(cd) as? SvcStrongbox) ?: SvcStrongbox().apply { declareInUniverse(fUniverse, cd) }

        pAttributes.getValue("dataVisibility")?.also { svc.dataVisibility = ISvcStrongbox.EStrongboxVisibility.valueOf(it) }
      }
      pLocalName === "store" -> {
        pAttributes.getValue("folderPath")?.takeIf { it.isNotEmpty() }?.also { svc.rootPath = resolveAsPath(it) }
      }
      pLocalName === "keys" -> {
        pAttributes.getValue("saltForPassBase64")?.also { svc.saltForP = Base64.decodeToBytes(it) }
        pAttributes.getValue("passPath")?.takeIf { it.isNotEmpty()  }?.also { svc.passPath = resolveAsPath(it) }
        pAttributes.getValue("defaultPass")?.also { svc.defaultPStr = it }
        pAttributes.getValue("defaultPassBase64")?.also { svc.defaultP = Base64.decodeToBytes(it) }
        pAttributes.getValue("autoGenInPassPath")?.also { svc.autoGenInPath = Options.isTrue(it) }
      }
      pLocalName === "initEntry" -> { boxCode = pAttributes.getValue("boxCode"); entryCode = pAttributes.getValue("entryCode") }
      // All five attributes are required; any missing one throws through the !! operator.
      pLocalName == "initScUser" -> { svc.addInitScUsers(InitScUser(pAttributes.getValue("account")!!, pAttributes.getValue("initPassword")!!, pAttributes.getValue("renewPwdUrl")!!, pAttributes.getValue("boxCode")!!, pAttributes.getValue("entryCode")!!)) }
      else -> return super.xStartElement(pUri, pLocalName, pQName, pAttributes)
    }
    return true
  }

  var chars: StringBuilder? = null
  var boxCode: String? = null
  var entryCode: String? = null

  /**
   * Text from successive calls goes into one buffer, which is created on first use.
   */
  override fun characters(ch: CharArray?, start: Int, length: Int) { chars?.also { it.append(ch, start, length) } ?: StringBuilder().also { chars = it }.append(ch, start, length) }

  override fun xEndElement(pNamespaceURI: String?, pLocalName: String?, pQName: String?) {
    // Runs on every end element but acts only when an entry code is pending and text was
    // collected; boxCode falls back to "app", then the buffer and codes are reset for the next
    // entry.
    entryCode?.also { entryCode ->  chars?.takeIf { it.length > 0 }?.also { chars ->
      svc.initEntry(boxCode?: "app", entryCode, JsonParser().parseValue(chars) as MutableMap<String, Any>)
      chars.setLength(0)
      this.entryCode = null
      this.boxCode = null
    }
    }
  }
}

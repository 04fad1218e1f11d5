package eu.velvevo.core.service.strongbox

import eu.velvevo.commons.syntax.json.JsonParser
import eu.velvevo.commons.util.coder.Base64
import eu.velvevo.commons.util.lang.Options
import eu.velvevo.core.service.SvcLoaderBase
import org.xml.sax.Attributes

/**
 * Loader du service [SvcStrongbox]
 * 
 */
public class SvcStrongboxLoader : SvcLoaderBase() {

  /**
   * Buffers all character data that characters() receives; xEndElement empties it only after it
   * has been used for a pending entry.
   */
  public var chars: StringBuilder? = null
  public var boxCode: String? = null
  public var entryCode: String? = null

  fun getSvc(): SvcStrongbox = fCurrentService as SvcStrongbox

  override fun xStartElement(pUri: String, pLocalName: String, pQName: String, pAttributes: Attributes): Boolean {
    if (isRootElt()) {
      if(pLocalName == "strongbox" && fCurrentService is SvcStrongbox){
        // ignoring <strongbox> tag
      } else {
        // Without a code attribute the service code is "strongbox"; an existing SvcStrongbox under
        // that code is reused, otherwise a new one is declared in the universe.
        val cd = pAttributes.getValue("code") ?: "strongbox"
        val svc = fUniverse.getService(cd) as? SvcStrongbox ?: SvcStrongbox().apply { declareInUniverse(fUniverse, cd) }
        fCurrentService = svc
        // valueOf throws IllegalArgumentException when the attribute names no EStrongboxVisibility
        // constant.
        pAttributes.getValue("dataVisibility")?.also { svc.setDataVisibility(ISvcStrongbox.EStrongboxVisibility.valueOf(it)) }
      }
    } else if(pLocalName === "store"){
      // An empty folderPath is skipped, so the root path keeps its current value.
      pAttributes.getValue("folderPath")?.takeIf { it.isNotEmpty() }?.also { getSvc().setRootPath(resolveAsPath(it)) }
    } else if(pLocalName === "keys"){
      pAttributes.getValue("saltForPassBase64")?.also{ getSvc().setSaltForP(Base64.decodeToBytes(it)) }
      pAttributes.getValue("passPath")?.takeIf { it.isNotEmpty() }?.also{ getSvc().setPassPath(resolveAsPath(it)) }
      pAttributes.getValue("defaultPass")?.also{ getSvc().setDefaultPStr(it) }
      pAttributes.getValue("defaultPassBase64")?.also{ getSvc().setDefaultP(Base64.decodeToBytes(it)) }
      pAttributes.getValue("autoGenInPassPath")?.also{ getSvc().setAutoGenInPath(Options.isTrue(it)) }
    } else if(pLocalName === "initEntry") {
      // A non-null entryCode marks a pending entry whose JSON body xEndElement reads from the
      // buffered text; boxCode may stay null.
      this.boxCode = pAttributes.getValue("boxCode")
      this.entryCode = pAttributes.getValue("entryCode")
    } else if(pLocalName == "initScUser") {
      // Each attribute is required; a missing one throws NullPointerException through !!.
      getSvc().addInitScUsers(InitScUser(
        pAttributes.getValue("account")!!,
        pAttributes.getValue("initPassword")!!,
        pAttributes.getValue("renewPwdUrl")!!,
        pAttributes.getValue("boxCode")!!,
        pAttributes.getValue("entryCode")!!
      ))
    } else {
      // Unrecognized elements are handed to the base loader, whose result is returned; every
      // branch above returns true.
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes)
    }
    return true
  }

  override fun characters(ch: CharArray?, start: Int, length: Int) {
    (chars ?: StringBuilder().also { chars = it }).append(ch, start, length)
  }

  override fun xEndElement(pNamespaceURI: String?, pLocalName: String?, pQName: String?) {
    // Runs on every end tag, but only acts once an entry is pending and text is buffered; a null
    // boxCode falls back to "app", and the parsed JSON must be an object.
    entryCode?.also{ entryCode ->
      chars?.takeIf { it.isNotEmpty() }?.also { c ->
        getSvc().initEntry(boxCode ?: "app", entryCode, JsonParser().parseValue(c) as MutableMap<String, Any>)
        c.setLength(0)
        this.entryCode = null
        this.boxCode = null
      }
    }
  }
}

/*
 * Builds a strongbox proxy service from SAX parse events of an XML configuration. The root element
 * creates the service and declares it in the universe, and child elements then adjust its shared
 * box codes and register initial users. For initEntry, the start callback stores the box and entry
 * codes, text is gathered in chars, and the end callback parses that text as JSON.
 */
package eu.velvevo.core.service.strongbox

import eu.velvevo.commons.syntax.json.JsonParser
import eu.velvevo.core.service.SvcLoaderBase
import org.xml.sax.Attributes

class SvcStrongboxProxyLoader : SvcLoaderBase() {
  val svc: SvcStrongboxProxy get() = this.fCurrentService as SvcStrongboxProxy
  var chars: StringBuilder? = null
  var boxCode: String? = null
  var entryCode: String? = null

  override fun xStartElement(pUri: String, pLocalName: String, pQName: String, pAttributes: Attributes): Boolean {
    if(isRootElt()) {
      this.fCurrentService =
        SvcStrongboxProxy().also {
          it.mainUniverse = pAttributes.getValue("mainUniverseCode")
          it.mainSvcCode = pAttributes.getValue("mainSvcCode") ?: "strongbox"
          it.boxCodePrefix = pAttributes.getValue("boxCodePrefix").nullIfEmpty()
          pAttributes.getValue("dataVisibility")?.also { vis ->
            it.dataVisibility = ISvcStrongbox.EStrongboxVisibility.valueOf(vis)
          }
        }
      this.fCurrentService.declareInUniverse(this.fUniverse, pAttributes.getValue("code") ?: "strongbox")
    } else if(pLocalName === "boxShared") {
      pAttributes.getValue("code")?.also { svc.boxCodeShared.add(it) }
      // Within one element the add runs before the remove, so when both attributes give the same
      // code it ends up absent.
      pAttributes.getValue("removeCode")?.also { svc.boxCodeShared.remove(it) }
    } else if(pLocalName === "initEntry") {
      this.boxCode = pAttributes.getValue("boxCode")
      this.entryCode = pAttributes.getValue("entryCode")
    } else if(pLocalName == "initScUser") {
      // All five attributes are required; a missing one throws NullPointerException.
      svc.addInitScUsers(InitScUser(pAttributes.getValue("account")!!, pAttributes.getValue("initPassword")!!, pAttributes.getValue("renewPwdUrl")!!, pAttributes.getValue("boxCode")!!, pAttributes.getValue("entryCode")!!))
    } else return super.xStartElement(pUri, pLocalName, pQName, pAttributes)
    return true
  }

  override fun characters(ch: CharArray?, start: Int, length: Int) {
    (this.chars ?: StringBuilder().also { this.chars = it }).append(ch, start, length)
  }

  override fun xEndElement(pNamespaceURI: String?, pLocalName: String?, pQName: String?) {
    // The collected text of an initEntry element is the JSON content of the entry.
    if(this.entryCode != null && this.chars?.isNotEmpty() == true) {
      // A missing boxCode becomes "app"; the JSON must be an object, or the cast throws
      // ClassCastException.
      svc.initEntry(this.boxCode ?: "app", this.entryCode!!, JsonParser().parseValue(this.chars!!) as MutableMap<String, Any>)
      // Clearing the buffer and codes keeps this entry's text and codes from carrying into later
      // elements.
      this.chars!!.setLength(0)
      this.entryCode = null
      this.boxCode = null
    }
  }
}

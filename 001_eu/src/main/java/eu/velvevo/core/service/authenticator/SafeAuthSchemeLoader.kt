/*
 * Builds a SafeAuthScheme from the attributes of the root element of a scheme definition; any
 * other element is left unhandled by returning false.
 */
package eu.velvevo.core.service.authenticator

import eu.velvevo.commons.net.auth.AuthSchemeLoaderBase
import org.xml.sax.Attributes

class SafeAuthSchemeLoader : AuthSchemeLoaderBase() {

  override fun xStartElement(pUri: String, pLocalName: String, pQName: String, pAttributes: Attributes): Boolean {
    if (isRootElt()) {
      // Missing strongboxSvc and boxCode attributes default to "strongbox" and "app".
      val strongboxSvcCd = replaceSystemProps(pAttributes.getValue("strongboxSvc") ?: "strongbox")
      val boxCd = replaceSystemProps(pAttributes.getValue("boxCode") ?: "app")
      // Without entryCode, the url attribute is used as the entry code.
      val entryCd = replaceSystemProps(pAttributes.getValue("entryCode") ?: replaceSystemProps(pAttributes.getValue("url")))
      fAuth = SafeAuthScheme(strongboxSvcCd, boxCd, entryCd)
      xSetFilter(pAttributes)
      return true
    }
    return false
  }
}

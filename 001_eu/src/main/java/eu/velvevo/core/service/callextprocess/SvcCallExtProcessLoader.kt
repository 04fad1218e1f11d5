/*
 * Builds a SvcCallExtProcess from its XML declaration. The root element creates the service and
 * registers it under its code attribute. Each child element then sets the executable, the working
 * directory, an argument or an environment variable. Unrecognised elements go to the base loader.
 */
package eu.velvevo.core.service.callextprocess

import eu.velvevo.core.service.SvcLoaderBase
import org.xml.sax.Attributes

class SvcCallExtProcessLoader: SvcLoaderBase() {
  val svc : SvcCallExtProcess
    get() = fCurrentService as SvcCallExtProcess

  override fun xStartElement(
    pUri: String,
    pLocalName: String,
    pQName: String,
    pAttributes: Attributes,
  ): Boolean = if(isRootElt()) {
    fCurrentService = SvcCallExtProcess().apply {
      declareInUniverse(fUniverse, pAttributes.getValue("code"))
    }
    true
  } else {
    // Element names are compared by reference
    when {
      pLocalName === "exeSystem" -> {
        svc.path = resolveAsPath(pAttributes.getValue("path")).toString()
        true
      }
      pLocalName === "dirSystem" -> {
        svc.dir = resolveAsPath(pAttributes.getValue("path")).toString()
        true
      }
      // Plain arg and env values stay unresolved here and are filled from dialog parameters on
      // every launch.
      pLocalName === "arg" -> {
        svc.addArg(pAttributes.getValue("value"), true)
        true
      }
      // System variants are resolved once at load time: from path if that attribute is present,
      // otherwise from value with system properties replaced. They never see dialog parameters.
      pLocalName === "argSystem" -> {
        pAttributes.getValue("path")?.let {
          svc.addArg(resolveAsPath(it).toString(), false)
        } ?: run {
          svc.addArg(replaceSystemProps(pAttributes.getValue("value")), false)
        }
        true
      }
      pLocalName === "env" -> {
        svc.addEnv(pAttributes.getValue("key"),pAttributes.getValue("value"), true)
        true
      }
      pLocalName === "envSystem" -> {
        pAttributes.getValue("path")?.let {
          svc.addEnv(pAttributes.getValue("key"),resolveAsPath(it).toString(), false)
        } ?: run {
          svc.addEnv(pAttributes.getValue("key"),replaceSystemProps(pAttributes.getValue("value")), false)
        }
        true
      }
      else -> super.xStartElement(pUri, pLocalName, pQName, pAttributes)
    }
  }
}

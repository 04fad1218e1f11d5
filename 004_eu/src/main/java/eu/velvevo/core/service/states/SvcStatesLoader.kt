/*
 * Builds a SvcStates from XML as SAX elements arrive. The root element's code attribute selects
 * the existing service with that code, or declares a new one, so later elements add to it. Each
 * stateCompute element instantiates its class through a no-arg constructor and registers it.
 * Document order therefore becomes the order in which refreshState tries the computes.
 */
package eu.velvevo.core.service.states

import eu.velvevo.commons.util.lang.ClassLoading
import eu.velvevo.core.service.SvcLoaderBase
import org.xml.sax.Attributes

class SvcStatesLoader : SvcLoaderBase(){

    val svc: SvcStates get() = fCurrentService as SvcStates

    override fun xStartElement(pUri: String, pLocalName: String, pQName: String, pAttributes: Attributes): Boolean {
        when{//@formatter:off
            isRootElt() -> {
                val code = pAttributes.getValue("code")
                val svc = fUniverse.getService(code) as SvcStates?
                fCurrentService = svc ?: SvcStates().declareInUniverse(fUniverse, code)
            }
            pLocalName == "stateCompute" -> {
                val compute = ClassLoading.forName(pAttributes.getValue("class")).getDeclaredConstructor().newInstance() as IStatesCompute
                svc.addStatesCompute(compute)
            }
            else -> return super.xStartElement(pUri, pLocalName, pQName, pAttributes)
        }//@formatter:on
        return true
    }
}

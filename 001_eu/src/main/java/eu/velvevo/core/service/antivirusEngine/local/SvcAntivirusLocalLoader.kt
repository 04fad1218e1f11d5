/*
 * Builds an SvcAntivirusLocal from XML configuration through SAX callbacks. The root element's
 * attributes supply the program path, the space-separated file and directory parameters, the two
 * exit codes, and an optional temp folder and parallel-call limit. The service is then declared in
 * the universe under its code. Later onVirusAction elements each instantiate an action class and
 * attach it to that service, so the root must be handled first. Any other element goes to the base
 * loader.
 */
package eu.velvevo.core.service.antivirusEngine.local

import eu.velvevo.commons.util.coder.ObjectConverter
import eu.velvevo.commons.util.lang.ClassLoading
import eu.velvevo.core.service.SvcLoaderBase
import eu.velvevo.core.service.antivirusEngine.IOnVirusAction
import java.nio.file.Paths
import org.xml.sax.Attributes

class SvcAntivirusLocalLoader : SvcLoaderBase() {
    @Throws(Exception::class)
    override fun xStartElement(pUri: String, pLocalName: String, pQName: String, pAttributes: Attributes): Boolean {
        var vResult = true
        if (isRootElt) {
            // Without a code attribute, the service is declared as "antivirusCtrl".
            val vCode = pAttributes.getValue("code") ?: "antivirusCtrl"
            // Both exit codes are parsed with toInt, so a non-numeric value throws
            // NumberFormatException and aborts loading.
            fCurrentService = SvcAntivirusLocal(Paths.get(replaceSystemProps(pAttributes.getValue("cmdPath"))),
                    if (pAttributes.getValue("cmdFileParams") != null) ObjectConverter.getStringList(replaceSystemProps(pAttributes.getValue("cmdFileParams")), " ") else null,
                    if (pAttributes.getValue("cmdDirParams") != null) ObjectConverter.getStringList(replaceSystemProps(pAttributes.getValue("cmdDirParams")), " ") else null,
                    replaceSystemProps(pAttributes.getValue("cmdRespOnNoVirus")).toInt(),
                    replaceSystemProps(pAttributes.getValue("cmdRespOnVirus")).toInt())
            pAttributes.getValue("tempFolder")?.run {
                (fCurrentService as SvcAntivirusLocal).tempFolder = Paths.get(replaceSystemProps(this))
            }
            fCurrentService.declareInUniverse(fUniverse, vCode)
            // The parallel-call limit is applied only when the attribute resolves to a value.
            replaceSystemProps(pAttributes.getValue("parallelStackCallsSize"))?.run {
                (fCurrentService as SvcAntivirusLocal).setParallelStackCallsSize(toInt())
            }
        } else {
            when (pLocalName) {
                "onVirusAction" -> pAttributes.getValue("type")?.run {
                    // The type attribute names a class that needs a no-argument constructor and
                    // must implement IOnVirusAction, or the cast fails.
                    val act = ClassLoading.forName(this).getDeclaredConstructor().newInstance() as IOnVirusAction
                    act.initFromXml(this@SvcAntivirusLocalLoader, fDataResolver, pAttributes, fCurrentService as SvcAntivirusLocal)
                    (fCurrentService as SvcAntivirusLocal).addOnVirusAction(act)
                }
                else -> vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes)
            }
        }
        return vResult
    }
}

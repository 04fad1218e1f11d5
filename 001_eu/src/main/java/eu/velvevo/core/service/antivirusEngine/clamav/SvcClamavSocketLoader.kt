/*
 * Builds a SvcClamavSocket from an XML service definition during SAX parsing. The root element
 * creates the service from its host and port attributes after system-property substitution. The
 * service is then registered in the universe under the code attribute, or SVCCODE_antivirus when
 * that is absent. Each later onVirusAction element creates the named class and attaches it to that
 * service, so the root must be handled first. Other elements are passed to the base loader.
 */
package eu.velvevo.core.service.antivirusEngine.clamav

import eu.velvevo.commons.util.lang.ClassLoading
import eu.velvevo.commons.util.xml.IFragmentSaxHandler
import eu.velvevo.core.service.SvcLoaderBase
import eu.velvevo.core.service.antivirusEngine.IAntivirusEngine
import eu.velvevo.core.service.antivirusEngine.IOnVirusAction
import org.xml.sax.Attributes

class SvcClamavSocketLoader : SvcLoaderBase() {

  @Throws(Exception::class)
  override fun xStartElement(pUri: String, pLocalName: String, pQName: String, pAttributes: Attributes): Boolean {
    var vResult = true
    if (isRootElt) {
      val vCode = pAttributes.getValue("code") ?: IAntivirusEngine.SVCCODE_antivirus
      val vHost = replaceSystemProps(pAttributes.getValue("host"))
      val vPort = replaceSystemProps(pAttributes.getValue("port"))
      // Host and port are required. If either ends up null this fails with a null error, and a
      // non-numeric port throws NumberFormatException.
      fCurrentService = SvcClamavSocket(vHost!!, vPort!!.toInt())
      fCurrentService.declareInUniverse(fUniverse, vCode)
      val vParallelStackCallsSize = replaceSystemProps(pAttributes.getValue("parallelStackCallsSize"))
      // A value of 0 turns the parallel-call limit off.
      if (vParallelStackCallsSize != null) {
        (fCurrentService as SvcClamavSocket).setParallelStackCallsSize(vParallelStackCallsSize.toInt())
      }
    } else if (pLocalName == "onVirusAction") {
      val vType = pAttributes.getValue("type")
      // An element without a type is skipped. The named class needs a no-argument constructor and
      // must implement IOnVirusAction, or the cast fails.
      if (vType != null) {
        val classAct = ClassLoading.forName(vType)
        val vOnVirusActionAct = classAct!!.getDeclaredConstructor().newInstance() as IOnVirusAction
        vOnVirusActionAct.initFromXml(this as IFragmentSaxHandler, this.fDataResolver, pAttributes, fCurrentService as SvcClamavSocket)
        (fCurrentService as SvcClamavSocket).addOnVirusAction(vOnVirusActionAct)
      }
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes)
    }
    return vResult
  }
}

/*
 * Builds an SvcSeqFs service from the root element of an XML configuration and registers it in the
 * universe under its code. The path is required, the start value defaults to 0 and the series
 * offset defaults to 10. An optional permission becomes the service's write permission, and
 * elements other than the root go to the base loader.
 */
package eu.velvevo.core.service.seq

import eu.velvevo.commons.util.lang.ClassLoading
import eu.velvevo.commons.util.lang.ScException
import eu.velvevo.core.service.SvcLoaderBase
import org.xml.sax.Attributes

class SvcSeqFsLoader : SvcLoaderBase() {

  fun getSvc(): SvcSeqFs {
    return fCurrentService as SvcSeqFs
  }

  /**
   * <svcSeqFs path="d:\tmp\testSeq1" startValue="1000" code="seq1"/><br>
   * <svcSeqFs path="d:\tmp\testSeq1" code="seq1"/><br>
   */
  override fun xStartElement(pUri: String, pLocalName: String, pQName: String, pAttributes: Attributes): Boolean {
    if (isRootElt()) {
      fCurrentService = SvcSeqFs(
        resolveAsPath(pAttributes.getValue("path"))!!,
        pAttributes.getValue("startValue")?.toLong() ?: 0L,
        pAttributes.getValue("offsetBySeries")?.toLong() ?: 10L
      )
      fCurrentService.declareInUniverse(fUniverse, pAttributes.getValue("code"))

      pAttributes.getValue("perm")?.let { permName ->
        if (pAttributes.getValue("permFromClass") != null) {
          ClassLoading.forName(pAttributes.getValue("permFromClass"))
        }
        // An unknown permission name raises ScException, so writePerm is never left unset when
        // perm is given.
        getSvc().writePerm = (fCurrentService.universe.permissionMgr.getIfExist(permName) ?: throw ScException("Permission not found : $permName"))
      }

      return true
    } else {
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes)
    }
  }



}

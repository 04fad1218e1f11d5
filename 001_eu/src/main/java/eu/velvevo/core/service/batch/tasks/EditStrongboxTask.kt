/*
 * Batch task that writes box data into an editable strongbox. While the task definition is parsed,
 * each setBoxData element gets a XON SAX handler that loads its children into an object. At the
 * element's end, that object is queued with its box code. run then finds the strongbox through the
 * strongboxSvcCd static property, or "strongbox" when that property is absent. It applies each
 * queued pair in order and ends as Finished or Failed.
 */
package eu.velvevo.core.service.batch.tasks

import eu.velvevo.commons.log.LogMgr
import eu.velvevo.commons.syntax.xon.XonParser
import eu.velvevo.commons.util.lang.ScException
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase
import eu.velvevo.core.service.batch.IBatchTask
import eu.velvevo.core.service.batch.SvcBatch
import eu.velvevo.core.service.batch.SvcBatchDialog
import eu.velvevo.core.service.strongbox.ISvcStrongbox
import org.xml.sax.Attributes

class EditStrongboxTask : TaskBase() {

  companion object {
    const val TAG_setBoxData = "setBoxData"
    const val CONFIG_STRONGBOX_SVCCD = "strongboxSvcCd"
  }

  /**
   * Box code paired with entries keyed by entry code, in document order; a null map means the box
   * is deleted.
   */
  private val boxDatasList = mutableListOf<Pair<String, Map<String, Map<String, Any?>>?>>()

  private var currentBox : String? = null
  private var currentSaxHandler : XonParser.XonSaxHandler? = null

  override fun initTask(
    pTaskDef: SvcBatch.TaskDef?,
    pDialog: SvcBatchDialog?,
    pAtts: Attributes?
  ): FragmentSaxHandlerBase {
    fTaskDef = pTaskDef
    fInitDialog = pDialog
    return this
  }

  override fun xStartElement(pUri: String?, pLocalName: String?, pQName: String?, pAttributes: Attributes): Boolean {
    if (pLocalName === TAG_setBoxData) {
      // The box defaults to "app" when the attribute is absent.
      currentBox = pAttributes.getValue("box") ?: "app"
      val saxHandler = XonParser.XonSaxHandler()
      saxHandler.startObject(null)
      saxHandler.initSaxHandlerForChildren(xmlReader)
      currentSaxHandler = saxHandler
      return true
    }
    return false
  }

  override fun xEndElement(pNamespaceURI: String?, pLocalName: String?, pQName: String?) {
    if (pLocalName === TAG_setBoxData) {
      // If the loaded value is not a map, the cast gives null, and the box is queued for deletion
      // rather than edited.
      val box = currentSaxHandler!!.loadedObject as? MutableMap<String, MutableMap<String, Any>>
      boxDatasList.add(Pair(currentBox!!, box))
    }
  }

  override fun run() {
    // Pending is set first; the finally block always replaces it with the end status, even after
    // an exception.
    xSetStatus(IBatchTask.StatusTask.Pending)
    var endStatus = IBatchTask.StatusTask.Finished
    try {
      checkRestrictions()
      val universe = fBatchContext.getService().getUniverse()

      // Throws if the service is missing or not a strongbox, and throws ScException if it is a
      // strongbox without edit support.
      val editStrongbox = (universe.getService(fTaskDef.getStaticProps(CONFIG_STRONGBOX_SVCCD) ?: "strongbox")
        as? ISvcStrongbox)?.let { (it as? ISvcStrongbox.IStrongboxEdit)
          ?: throw ScException("This strongbox is not editable")
      }?: throw Exception("Unknown service strongbox")

      // An exception in any pair skips all later pairs and marks the task Failed.
      boxDatasList.forEach { pair -> pair.second
        ?.let { editStrongbox.setEntries(pair.first, it as Map<String, Map<String, Any>?>) }
        ?: editStrongbox.deleteBox(pair.first)
      }
    } catch (e: Exception) {
      endStatus = IBatchTask.StatusTask.Failed
      // The message is always kept in fErrorMsg, but published only when batch error tracing is
      // enabled.
      fErrorMsg = LogMgr.getMessage(e)
      if (sTraceBatchErrors.isEnabled()) LogMgr.publishMessage(fErrorMsg)
    } finally {
      xSetStatus(endStatus)
    }
  }
}

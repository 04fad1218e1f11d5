/*
 * Shared base for antivirus services. It holds a limit on concurrent scans, a list of actions to
 * run when a virus is found, and per-scan fields tagged for the activity log. A subclass calls
 * waitUntilAvailable before a scan and counts itself in parallelCallsCtn while it runs. It sets
 * currentCheckedFile and currentResultMsg before calling runOnVirusActions. The current* fields
 * are plain instance fields, shared by every call made on the same service object.
 */
package eu.velvevo.core.service.antivirusEngine

import eu.velvevo.commons.actlog.ActLogField
import eu.velvevo.commons.actlog.ActLogType
import eu.velvevo.commons.actlog.IActLogType
import eu.velvevo.commons.log.LogMgr
import eu.velvevo.commons.log.TraceMgr
import eu.velvevo.commons.log.TracePoint
import eu.velvevo.commons.user.ThreadUser
import eu.velvevo.core.dialog.Context
import eu.velvevo.core.dialog.DialogFake
import eu.velvevo.core.service.ISvcDialog
import eu.velvevo.core.service.SvcBase
import eu.velvevo.core.service.antivirusEngine.clamav.SvcClamavSocket
import eu.velvevo.core.service.antivirusEngine.IAntivirusEngine.EVirusEngineResult
import java.util.concurrent.atomic.AtomicInteger

abstract class SvcAntivirusBase : SvcBase(), IAntivirusEngine {

  companion object {
    val ACTLOGTYPE_svcAntivirus: IActLogType = ActLogType("svc:antivirus")
    val sTrace: TracePoint = TraceMgr.register(SvcAntivirusBase::class.java.name, true)
  }

  protected var maximumParallelCalls: Int? = 10
  protected var parallelCallsCtn = AtomicInteger(0)
  private var onVirusActions: MutableList<IOnVirusAction>? = null

  @field:ActLogField("file")
  var currentCheckedFile: String? = null

  @field:ActLogField("result")
  var currentResult: EVirusEngineResult? = null

  @field:ActLogField("msg")
  var currentResultMsg: String? = null

  override fun newDialog(): ISvcDialog? {
    return null
  }

  fun setParallelStackCallsSize(max: Int?) {
    // Zero and null both turn the limit off. For example, 0 stores null, so waitUntilAvailable
    // returns at once and SvcClamavSocket skips counting.
    this.maximumParallelCalls = max?.takeIf { it != 0 }
  }

  fun addOnVirusAction(pAction: IOnVirusAction?) {
    if (pAction == null) {
      return
    }
    if (onVirusActions == null) {
      onVirusActions = ArrayList()
    }
    onVirusActions!!.add(pAction)
  }

  fun waitUntilAvailable() {
    maximumParallelCalls?.let {
      // This polls every 500 ms until the count falls below the limit. With a limit of 10 and 10
      // scans running, the caller waits.
      while (parallelCallsCtn.get() >= it) {
        if (SvcClamavSocket.sTrace.isEnabled) {
          SvcClamavSocket.sTrace.publishDebug("[%s] Antivirus sleeping. Max of paralls calls reached : %s...", Thread.currentThread().id, parallelCallsCtn.get())
        }
        Thread.sleep(500)
      }
    }
  }

  fun runOnVirusActions() {
    if (onVirusActions.isNullOrEmpty()) {
      return
    }
    try {
      // Actions receive a fake dialog whose variables hold the current thread's account, the
      // scanned file and the scanner message. Any exception here or in an action is logged and not
      // rethrown, so the scan's own outcome still stands.
      val vDialog = DialogFake.newDialog(getUniverse(), this)
      val vCtx = Context()
      vCtx.setUniverse(getUniverse())
      vDialog.context = vCtx
      vDialog.setVar("fromAccount", ThreadUser.getUserAccount())
      vDialog.setVar("file", currentCheckedFile)
      vDialog.setVar("checkMsg", currentResultMsg)
      onVirusActions!!.forEach { it.execAction(vDialog) }
    } catch (e: Exception) {
      LogMgr.publishException(e)
    }
  }
}

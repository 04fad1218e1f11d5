/*
 * Carries request parameters into SvcCallExtProcess and keeps the process result for the response.
 * The reader fills paramData, xExecuteDialog launches the process for the LaunchProcess action,
 * and the sender serialises processResult. Any other action is handed to the base dialog.
 */
package eu.velvevo.core.service.callextprocess

import eu.velvevo.commons.security.ScSecurity
import eu.velvevo.core.dialog.IDialog
import eu.velvevo.core.dialog.SafeCdAction
import eu.velvevo.core.execframe.IExecFrame
import eu.velvevo.core.service.IService
import eu.velvevo.core.service.SvcDialogBase

class SvcCallExtProcessDialog(pService : IService?) : SvcDialogBase(pService) {

  val svc : SvcCallExtProcess
    get() = fService as SvcCallExtProcess

  companion object  {
    @SafeCdAction
    const val CDACTION_LaunchProcess = "LaunchProcess"
  }

  override fun getDefaultCdAction(): String
    {
      return CDACTION_LaunchProcess
    }

  override fun getParamsInitializer(pExecFrame : IExecFrame?, pDeclaredInExecFrame : Any?): Any {
    // A reader declared in the exec frame takes precedence; otherwise the servlet reader below
    // fills paramData.
    return pDeclaredInExecFrame ?: svcCallExtProcessReader
  }

  override fun getDialogResult(pExecFrame : IExecFrame?, pDeclaredInExecFrame : Any?): Any {
    return pDeclaredInExecFrame ?: svcCallExtProcessSender
  }

  var paramData: Map<String?,Any?>? = null

  var processResult:CallExtProcessOutput? = null

  override fun xExecuteDialog(): IDialog {
    when (cdAction) {
      CDACTION_LaunchProcess -> {
        // The permission is checked only when enhanced security is on; otherwise no permission
        // check is made before launching.
        if (ScSecurity.isEnhancedSecurity()) universe.checkPermission(svc.permLaunchProcess)
        processResult = svc.launchProcess(this)
      }
      else -> return super.xExecuteDialog()
    }
    return this
  }
}

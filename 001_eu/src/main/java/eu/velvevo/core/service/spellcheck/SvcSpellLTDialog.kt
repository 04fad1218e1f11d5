/*
 * Dialog for SvcSpellLT that either fetches or changes its dynamic LanguageTool configuration,
 * with FetchConfig as the default action.
 */
package eu.velvevo.core.service.spellcheck

import eu.velvevo.commons.security.ScSecurity
import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder
import eu.velvevo.core.dialog.IDialog
import eu.velvevo.core.dialog.SafeCdAction
import eu.velvevo.core.execframe.IExecFrame
import eu.velvevo.core.service.IService
import eu.velvevo.core.service.SvcDialogBase

class SvcSpellLTDialog(pService: IService?) : SvcDialogBase(pService) {
  companion object {
    const val CDACTION_Configure = "Configure"
    @SafeCdAction const val CDACTION_FetchConfig = "FetchConfig"
  }

  val svc get() = fService as SvcSpellLT
  override fun getDefaultCdAction() = CDACTION_FetchConfig
  override fun getParamsInitializer(pExecFrame: IExecFrame?, pDeclaredInExecFrame: Any?) = pDeclaredInExecFrame ?: svcSpellLTReader
  override fun getDialogResult(pExecFrame: IExecFrame?, pDeclaredInExecFrame: Any?) = pDeclaredInExecFrame ?: svcSpellLTSender

  override fun xExecuteDialog(): IDialog {
    // Permissions are checked only when enhanced security is on.
    when (cdAction) {
      CDACTION_FetchConfig -> {
        if (ScSecurity.isEnhancedSecurity()) universe.checkPermission(SvcSpellLT_Perms.FetchConfig)
      }
      CDACTION_Configure -> {
        if (ScSecurity.isEnhancedSecurity()) universe.checkPermission(SvcSpellLT_Perms.Configure)
        // A non-empty param is parsed as CDM or JSON into a map and saved; an empty or null param
        // removes the dynamic configuration.
        param?.also {
          if (it.isNotEmpty()) {
            svc.saveDynConfig(CdmObjectBuilder.parseCdmOrJson(it) as Map<String, Any>)
          } else {
            svc.removeDynConfig()
          }
        } ?: svc.removeDynConfig()
      }
      else -> return super.xExecuteDialog()
    }
    return this
  }

}

/*
 * Exposes SvcStates through two dialog actions: GetState, which is the default, and RefreshState.
 * Under enhanced security, each action first checks its own permission. GetState does nothing more
 * here and leaves the lookup to the result sender. RefreshState recomputes the state first, so the
 * sender then reads the fresh value back from the cache.
 */
package eu.velvevo.core.service.states

import eu.velvevo.commons.security.ScSecurity
import eu.velvevo.core.dialog.IDialog
import eu.velvevo.core.dialog.SafeCdAction
import eu.velvevo.core.execframe.IExecFrame
import eu.velvevo.core.service.IService
import eu.velvevo.core.service.SvcDialogBase

class SvcStatesDialog(pService: IService?) : SvcDialogBase(pService) {

    companion object{
        @SafeCdAction
        const val CDACTION_GetState = "GetState"
        const val CDACTION_RefreshState = "RefreshState"
    }

    val svc: SvcStates get() = fService as SvcStates
    override fun getDefaultCdAction() = CDACTION_GetState
    /**
     * A reader or sender declared by the exec frame takes precedence; otherwise the module-level
     * svcStatesReader and svcStatesSender are used.
     */
    override fun getParamsInitializer(pExecFrame: IExecFrame?, pDeclaredInExecFrame: Any?) = pDeclaredInExecFrame ?: svcStatesReader

    override fun getDialogResult(pExecFrame: IExecFrame?, pDeclaredInExecFrame: Any?) = pDeclaredInExecFrame ?: svcStatesSender

    override fun xExecuteDialog(): IDialog {
        when(cdAction){//@formatter:off
            CDACTION_GetState -> if(ScSecurity.isEnhancedSecurity()) universe.checkPermission(SvcStates_Perms.GetState)
            CDACTION_RefreshState -> {
                if(ScSecurity.isEnhancedSecurity()) universe.checkPermission(SvcStates_Perms.RefreshState)
                svc.refreshState(param)
            }
            else -> return super.xExecuteDialog()
        }//@formatter:on
        return this
    }


}

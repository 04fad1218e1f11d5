/*
 * Dialog for the counter service. Its default Next action checks the write permission only under
 * enhanced security and then returns itself; the number is drawn later, when svcSeqFsSender writes
 * the response.
 */
package eu.velvevo.core.service.seq

import eu.velvevo.commons.security.ScSecurity
import eu.velvevo.core.dialog.IDialog
import eu.velvevo.core.execframe.IExecFrame
import eu.velvevo.core.service.SvcDialogBase

class SvcSeqFsDialog(pService: SvcSeqFs): SvcDialogBase(pService) {

    companion object {
        const val CDACTION_Next = "Next"
    }

    override fun getDefaultCdAction(): String {
        return CDACTION_Next
    }
    /**
     * A result declared in the exec frame wins; otherwise the JSON sender is used.
     */
    override fun getDialogResult(pExecFrame: IExecFrame?, pDeclaredInExecFrame: Any?): Any {
        return pDeclaredInExecFrame ?: svcSeqFsSender
    }

    override fun xExecuteDialog(): IDialog {
        if(cdAction == CDACTION_Next) {
            if(ScSecurity.isEnhancedSecurity()) {
                getUniverse().checkPermission(svc.writePerm)
            }
            return this
        }
        return super.xExecuteDialog()
    }

    val svc  get() = (fService as SvcSeqFs)

}

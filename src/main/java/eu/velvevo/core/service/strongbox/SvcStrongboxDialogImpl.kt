package eu.velvevo.core.service.strongbox

import eu.velvevo.commons.log.ILogMsg
import eu.velvevo.commons.log.LogMgr
import eu.velvevo.commons.security.Root_Perms
import eu.velvevo.commons.security.ScSecurityError
import eu.velvevo.commons.util.lang.ScException
import eu.velvevo.core.dialog.IDialog
import eu.velvevo.core.execframe.IExecFrame
import eu.velvevo.core.service.SvcDialogBase

/**
 * Dialog of a strongbox service (read by [svcStrongboxReader], answered by [svcStrongboxSender]).
 * Actions, all needing the permission adminSyst; the secrets (pass, newPass, data) are read from the
 * body of a POST only:
 * - GetState (default), Open (pass; a wrong pass is refused: 403), Close, ChangeMasterPass (pass,
 *   newPass): the answer is the state of the strongbox;
 * - GetData (box, entry): the entry; GetBoxData (box): the entries of the box, by their code;
 * - SetData (box, entry, data: the entry, null removes it), SetBoxData (box, data: the entries by
 *   their code).
 * Another failure becomes the error of the dialog (answered 500).
 */
class SvcStrongboxDialog(val svc: ISvcStrongbox) : SvcDialogBase(svc) {

  /**
   * When true, xExecuteDialog returns at once, before the permission check and before any action.
   */
  var badRequest = false
  /**
   * Set when an action fails; it is then answered as the error of the dialog.
   */
  var error: ILogMsg? = null
  /**
   * The result of GetData or GetBoxData. It stays null for every other action.
   */
  var data: Map<String, Any?>? = null

  var boxParam: String? = null
  var entryParam: String? = null
  var passParam: String? = null
  var newPassParam: String? = null
  /**
   * Cast by the action: a map (or null) for SetData, a map of entries for SetBoxData.
   */
  var dataParam: Any? = null

  override fun getDefaultCdAction() = "GetState"

  override fun getParamsInitializer(pExecFrame: IExecFrame?, pDeclaredInExecFrame: Any?): Any = pDeclaredInExecFrame ?: svcStrongboxReader

  override fun getDialogResult(pExecFrame: IExecFrame?, pDeclaredInExecFrame: Any?): Any = pDeclaredInExecFrame ?: svcStrongboxSender

  @Suppress("UNCHECKED_CAST")
  override fun xExecuteDialog(): IDialog {
    if(badRequest) return this
    // This check is outside the try, so a refused permission is not turned into error; it leaves
    // xExecuteDialog as an exception.
    universe.checkPermission(Root_Perms.adminSyst)
    try {
      when(cdAction) {
        "GetState" -> {}
        "Open" -> if(!manage().openWithMasterPass(passParam)) throw ScSecurityError("Wrong pass for strongbox '${svc.svcCode}'.")
        "Close" -> manage().close()
        "ChangeMasterPass" -> manage().updateMasterPass(passParam, newPassParam)
        "GetData" -> data = svc.getDataEntry(box(), entry(), true)
        "GetBoxData" -> data = svc.getDataBox(box(), true)
        "SetData" -> edit().setEntry(box(), entry(), dataParam as Map<String, Any>?)
        "SetBoxData" -> edit().setEntries(box(), dataParam as? Map<String, Map<String, Any>?> ?: throw ScException("No data."))
        else -> return super.xExecuteDialog()
      }
    } catch(e: Exception) {
      // Catches every Exception, including failed casts and a missing box or entry param.
      error = LogMgr.getMessage(e)
    }
    return this
  }

  private fun manage() = svc as? ISvcStrongbox.IStrongboxManage ?: throw ScException("The master pass of strongbox '${svc.svcCode}' is not managed here.")

  private fun edit() = svc as? ISvcStrongbox.IStrongboxEdit ?: throw ScException("Strongbox '${svc.svcCode}' is not editable.")

  private fun box() = boxParam ?: throw ScException("Param 'box' missing.")

  private fun entry() = entryParam ?: throw ScException("Param 'entry' missing.")
}

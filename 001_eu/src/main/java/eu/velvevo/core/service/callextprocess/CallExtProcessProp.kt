/*
 * Holds one configured argument or environment value, optionally filled from the dialog's
 * parameters each time the process is launched.
 */
package eu.velvevo.core.service.callextprocess

import eu.velvevo.commons.initapp.SystemPropsParser

class CallExtProcessProp(val str:String, val useDialogProps:Boolean) {
  fun getValue(dialog: SvcCallExtProcessDialog):String {
    return if(useDialogProps) SystemPropsParser.replaceProps(str,dialog.paramData as Map<Any,Any?>?) else str
  }
}

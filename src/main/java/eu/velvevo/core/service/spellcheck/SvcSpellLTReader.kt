package eu.velvevo.core.service.spellcheck

import eu.velvevo.core.dialog.IDialog
import eu.velvevo.core.dialog.ReaderParamsBase
import javax.servlet.http.HttpServletRequest

/**
 * Reader of the grammar check dialog: its only parameter, the config given to Configure (JSON), is
 * the "param" of the request, which the request connector sets.
 */
val svcSpellLTReader = object : ReaderParamsBase() {
  override fun initDialogFromServlet(pDialog: IDialog, pRequest: HttpServletRequest, pResidualPath: String?) {
  }
}

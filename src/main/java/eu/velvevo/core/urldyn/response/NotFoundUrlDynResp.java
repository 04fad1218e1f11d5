package eu.velvevo.core.urldyn.response;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.urldyn.IUrlDynFragment;
import eu.velvevo.core.urldyn.IUrlDynResponse;
import eu.velvevo.core.urldyn.base.UnknownFragModel;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers 404 (Not Found) to an address holding a fragment that no model recognized; the other
 * addresses are left to the next responses. Declared first: {@code <response class="...NotFoundUrlDynResp"/>}.
 */
public class NotFoundUrlDynResp implements IUrlDynResponse {

  @Override
  public boolean respond(IDialog pDialog, String pUrlDyn, List<IUrlDynFragment> pFragments, Map<String, Object> pTransversalDatas, HttpServletRequest pReq,
      HttpServletResponse pResp) throws Exception {
    // A single unknown fragment anywhere is enough for 404. True stops here; false leaves the
    // address to the next responses.
    for (IUrlDynFragment vFragment : pFragments) {
      if (vFragment instanceof UnknownFragModel.UnknownFrag) {
        // sendError commits the response, so no later response can write to it.
        pResp.sendError(HttpServletResponse.SC_NOT_FOUND);
        return true;
      }
    }
    return false;
  }
}

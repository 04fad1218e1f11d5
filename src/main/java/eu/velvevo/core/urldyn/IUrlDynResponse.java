package eu.velvevo.core.urldyn;

import eu.velvevo.core.dialog.IDialog;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A response of a URL page service. The responses are tried in their order of declaration until one
 * answers.
 */
public interface IUrlDynResponse {

  /**
   * Answers the request when this response applies to it.
   *
   * @return true if the response was sent; false leaves the request to the next response.
   */
  boolean respond(IDialog pDialog, String pUrlDyn, List<IUrlDynFragment> pFragments, Map<String, Object> pTransversalDatas, HttpServletRequest pReq,
      HttpServletResponse pResp) throws Exception;
}

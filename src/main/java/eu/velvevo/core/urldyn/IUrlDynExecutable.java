package eu.velvevo.core.urldyn;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * A transversal data of a URL page request that has something to do once all the transversal data
 * are built, before the response is sent.
 */
public interface IUrlDynExecutable {

  /**
   * Called with the transversal data already complete, after both passes over the fragments.
   */
  void execute(String pUrlDyn, List<IUrlDynFragment> pFragments, Map<String, Object> pTransversalDatas, HttpServletRequest pRequest) throws Exception;
}

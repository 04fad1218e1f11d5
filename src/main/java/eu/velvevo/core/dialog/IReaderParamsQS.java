package eu.velvevo.core.dialog;

import java.util.Map;

/**
 * Fills a dialog from parameters given as a map or as a query string ("a=1&b=2").
 */
public interface IReaderParamsQS {

  void initDialogFromMap(IDialog pDialog, Map pMap) throws Exception;

  /**
   * Same filling from a query string, e.g. "a=1&b=2".
   */
  void initDialogFromQueryString(IDialog pDialog, String pQueryString) throws Exception;

}

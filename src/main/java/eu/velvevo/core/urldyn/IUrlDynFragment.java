package eu.velvevo.core.urldyn;

import eu.velvevo.commons.util.lang.IAdaptable;

import java.util.Map;

/**
 * A fragment of a URL page address, read by its model. Once all the fragments are read, the
 * transversal data of the request (shared by all the fragments and the responses) are built: first
 * from the last fragment back to the first ({@link #createTransDatasUp(Map)}), then from the first
 * to the last ({@link #completeTransDatasDown(Map)}).
 */
public interface IUrlDynFragment extends IAdaptable {

  /** The text of the address that this fragment was read from. */
  String getUrlFragment();

  /**
   * First pass, from the last fragment to the first: creates the entries of the transversal data.
   */
  void createTransDatasUp(Map<String, Object> pTransversalDatas);

  /**
   * Second pass, from the first fragment to the last, after all the creations.
   */
  void completeTransDatasDown(Map<String, Object> pTransversalDatas);
}

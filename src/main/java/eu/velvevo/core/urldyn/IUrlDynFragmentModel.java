package eu.velvevo.core.urldyn;

import eu.velvevo.commons.util.lang.MutableInt;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Model of a fragment of a URL page address: it recognizes its fragment at the current offset of
 * the address.
 */
public interface IUrlDynFragmentModel extends IUrlDynModel {

  /**
   * Reads the fragment of this model at pOffset in pUrlDyn.
   *
   * @return the fragment, pOffset then being moved after it; null when the text at pOffset is not a
   *         fragment of this model (pOffset is then unchanged).
   */
  IUrlDynFragment parseUrl(String pUrlDyn, MutableInt pOffset, HttpServletRequest pRequest);

  /**
   * The models of the fragments that may follow a fragment of this model, in the order they are
   * tried; null when the models allowed before this one stay allowed.
   */
  List<IUrlDynFragmentModel> getAllowedChildren();
}

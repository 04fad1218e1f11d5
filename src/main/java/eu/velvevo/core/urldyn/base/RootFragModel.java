package eu.velvevo.core.urldyn.base;

import eu.velvevo.commons.util.lang.MutableInt;
import eu.velvevo.core.urldyn.IUrlDynFragment;
import eu.velvevo.core.urldyn.IUrlDynFragmentModel;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Root fragment model: its fragment is the empty start of the address, so it always matches; its
 * children are the models of the first segment.
 */
public class RootFragModel extends FragModelBase {

  /**
   * Consumes nothing: pOffset stays where it is, so the whole address is left to the children, the
   * models of the first segment.
   */
  @Override
  public IUrlDynFragment parseUrl(String pUrlDyn, MutableInt pOffset, HttpServletRequest pRequest) {
    return new UrlDynFragment("");
  }

  /** An empty list when no children are declared: every segment is then unknown. */
  @Override
  public List<IUrlDynFragmentModel> getAllowedChildren() {
    return fAllowedChildren != null ? fAllowedChildren : Collections.emptyList();
  }
}

package eu.velvevo.core.urldyn.base;

import eu.velvevo.commons.util.lang.MutableInt;
import eu.velvevo.core.urldyn.IUrlDynFragment;
import eu.velvevo.core.urldyn.IUrlDynFragmentModel;
import eu.velvevo.core.urldyn.IUrlDynModel;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Model of the fragments that no allowed model recognizes: one segment of the address (up to the
 * next '/'), kept as an {@link UnknownFrag}.
 */
public class UnknownFragModel implements IUrlDynFragmentModel {

  /**
   * Stateless, so one shared instance is enough.
   */
  public static final UnknownFragModel DEFAULT = new UnknownFragModel();

  /** A fragment no model recognized. */
  public static class UnknownFrag extends UrlDynFragment {
    public UnknownFrag(String pUrlFragment) {
      super(pUrlFragment);
    }
  }

  /**
   * End of the segment starting at pOffset: the next '/' after its first character, or the end of
   * pUrlDyn.
   */
  public static int endOfSegment(String pUrlDyn, int pOffset) {
    // Searching from pOffset + 1 skips the segment's own leading '/': "/a/b" from 0 gives 2, and
    // "/a" gives 2, its length.
    int vEnd = pUrlDyn.indexOf('/', pOffset + 1);
    return vEnd < 0 ? pUrlDyn.length() : vEnd;
  }

  @Override
  public IUrlDynFragment parseUrl(String pUrlDyn, MutableInt pOffset, HttpServletRequest pRequest) {
    // Never returns null: whatever the text, one segment is taken, its '/' included, and pOffset
    // moves past it.
    int vEnd = endOfSegment(pUrlDyn, pOffset.fValue);
    String vFragment = pUrlDyn.substring(pOffset.fValue, vEnd);
    pOffset.fValue = vEnd;
    return new UnknownFrag(vFragment);
  }

  @Override
  public List<IUrlDynFragmentModel> getAllowedChildren() {
    return null;
  }

  @Override
  public void linkModels(Map<String, IUrlDynModel> pKeyedModels) {
  }
}

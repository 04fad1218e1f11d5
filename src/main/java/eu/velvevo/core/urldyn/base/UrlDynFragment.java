/*
 * Holds the text of one parsed address fragment and leaves both transversal-data callbacks empty,
 * so subclasses override only what they need.
 */
package eu.velvevo.core.urldyn.base;

import eu.velvevo.core.urldyn.IUrlDynFragment;

import java.util.Map;

/**
 * A fragment that is only its text: it adds nothing to the transversal data.
 */
public class UrlDynFragment implements IUrlDynFragment {

  protected final String fUrlFragment;

  public UrlDynFragment(String pUrlFragment) {
    fUrlFragment = pUrlFragment;
  }

  @Override
  public String getUrlFragment() {
    return fUrlFragment;
  }

  @Override
  public void createTransDatasUp(Map<String, Object> pTransversalDatas) {
  }

  @Override
  public void completeTransDatasDown(Map<String, Object> pTransversalDatas) {
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // Adapts only to a type this object already is; for any other type it returns null.
    return pInterface.isInstance(this) ? (T) this : null;
  }
}

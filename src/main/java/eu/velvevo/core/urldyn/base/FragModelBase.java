package eu.velvevo.core.urldyn.base;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.urldyn.IUrlDynFragmentModel;
import eu.velvevo.core.urldyn.IUrlDynModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of the fragment models declared as beans: the property children lists the keys of the
 * models allowed after a fragment of this model (e.g. {@code <children>page search</children>}).
 */
public abstract class FragModelBase implements IUrlDynFragmentModel {

  protected String[] fChildrenKeys;

  protected List<IUrlDynFragmentModel> fAllowedChildren;

  public void setChildren(String[] pKeys) {
    fChildrenKeys = pKeys;
  }

  @Override
  public void linkModels(Map<String, IUrlDynModel> pKeyedModels) {
    // Without children keys fAllowedChildren stays null, which keeps the models allowed before
    // this one.
    if (fChildrenKeys == null) return;
    // The order of the keys is the order in which the children are tried.
    fAllowedChildren = new ArrayList<>(fChildrenKeys.length);
    for (String vKey : fChildrenKeys) {
      IUrlDynModel vModel = pKeyedModels.get(vKey);
      // A key with no model, or with a model that is not a fragment model, fails the whole
      // linking.
      if (!(vModel instanceof IUrlDynFragmentModel)) throw new ScException("No fragment model '" + vKey + "' in the URL page service.");
      fAllowedChildren.add((IUrlDynFragmentModel) vModel);
    }
  }

  @Override
  public List<IUrlDynFragmentModel> getAllowedChildren() {
    return fAllowedChildren;
  }
}

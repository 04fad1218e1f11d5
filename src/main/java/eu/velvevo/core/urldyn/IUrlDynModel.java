package eu.velvevo.core.urldyn;

import java.util.Map;

/**
 * A model declared in a URL page service (element model or rootFragmentModel, with a key).
 */
public interface IUrlDynModel {

  /**
   * Called once all the models of the service are loaded: pKeyedModels gives them by their key, so
   * that this model can find the ones it refers to.
   */
  void linkModels(Map<String, IUrlDynModel> pKeyedModels);
}

/*
 * Holds the configuration of a dynamic-URL service: the models and responses registered by its
 * loader, the root fragment model and an optional extra permission code. Models are collected
 * through addModel while loading, then linked to one another by key in initAndLinkSvcs, after
 * which the full model list is dropped. Each request gets a new SvcUrlDynDialog built on this
 * service, which reads the root model, the responses and the permission from it.
 */
package eu.velvevo.core.service.urldyn;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.urldyn.IUrlDynFragmentModel;
import eu.velvevo.core.urldyn.IUrlDynMgr;
import eu.velvevo.core.urldyn.IUrlDynModel;
import eu.velvevo.core.urldyn.IUrlDynResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SvcUrlDyn extends SvcBase implements IUrlDynMgr {

  /**
   * Set by addModel when the root flag is passed; a later model flagged as root replaces an
   * earlier one.
   */
  protected IUrlDynFragmentModel fRootsFragmentModel;
  /**
   * Only needed until initAndLinkSvcs, which sets it to null, so addModel has to be called before
   * linking.
   */
  protected List<IUrlDynModel> fAllModels = new ArrayList<>();
  /**
   * Only models added with a non-null key; adding a second model under the same key keeps the last
   * one.
   */
  protected Map<String, IUrlDynModel> fKeyedModels = new HashMap<>();
  /**
   * Kept in registration order, which is the order in which the dialog offers each request to the
   * responses.
   */
  protected List<IUrlDynResponse> fResponses = new ArrayList<>();
  protected String fPerm = null;

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // Checked by identity on the class object, so only a request for exactly IUrlDynMgr returns
    // this service; anything else goes to the base class.
    if (pInterface == IUrlDynMgr.class)
      return (T) this;
    return super.getAdapted(pInterface);
  }

  @Override
  public IUrlDynFragmentModel getRootFragmentModel() {
    return fRootsFragmentModel;
  }

  @Override
  public List<IUrlDynResponse> getResponses() {
    return fResponses;
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcUrlDynDialog(this);
  }

  @Override
  public void initAndLinkSvcs() {
    // Every model gets the whole keyed map, so it can resolve a key declared before or after
    // itself.
    for (IUrlDynModel vModel : fAllModels)
      vModel.linkModels(fKeyedModels);
    fAllModels = null;
  }

  public void addModel(IUrlDynModel pModel, String pKey, boolean pAsRootFragment) {
    fAllModels.add(pModel);
    if (pKey != null)
      fKeyedModels.put(pKey, pModel);
    if (pAsRootFragment)
      fRootsFragmentModel = (IUrlDynFragmentModel) pModel;
  }

  public void addResponse(IUrlDynResponse pResponse) {
    fResponses.add(pResponse);
  }

  /**
   * Code de la permission qui devra obligatoirement être autorisée en plus de celle du service.
   * 
   * @param pPerm
   */
  public void setPerm(String pPerm) {
    // Null means that only the service's own authorization applies.
    fPerm = pPerm;
  }

  public String getPerm() {
    return fPerm;
  }
}

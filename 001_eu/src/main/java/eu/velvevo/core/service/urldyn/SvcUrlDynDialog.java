/*
 * Runs one dynamic-URL request: it checks an optional extra permission, splits the URL string into
 * a chain of fragments, builds a shared map of transversal data from them and runs the executable
 * entries of that map. Parsing starts with the service's root fragment model, each next fragment
 * is tried against the children allowed by the previous match, and text that no child accepts
 * becomes an unknown fragment. The dialog returns itself as result, and sendDialogResult then
 * offers the fragments and data to the service's responses in order.
 */
package eu.velvevo.core.service.urldyn;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.util.lang.MutableInt;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.execframe.httpservlet.ISenderHttpResponse;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.core.urldyn.IUrlDynExecutable;
import eu.velvevo.core.urldyn.IUrlDynFragment;
import eu.velvevo.core.urldyn.IUrlDynFragmentModel;
import eu.velvevo.core.urldyn.IUrlDynMgr;
import eu.velvevo.core.urldyn.IUrlDynResponse;
import eu.velvevo.core.urldyn.base.UnknownFragModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcUrlDynDialog extends SvcDialogBase implements ISenderHttpResponse {

  @SafeCdAction
  public static final String CDACTION_Get = "Get";

  /**
   * Set through setParamUrlDyn, which turns null into an empty string; an empty URL yields only
   * the root fragment.
   */
  protected String fParamUrlDyn;
  protected HttpServletRequest fParamRequest;
  protected List<IUrlDynFragment> fFragments;
  protected Map<String, Object> fTransversalDatas;

  public SvcUrlDynDialog(IService pService) {
    super(pService);
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_Get;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return SvcUrlDynReader.SINGLETON;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return this;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {

    // Vérifier si une permission complète l'autorisation du service.
    String vPermStr = ((SvcUrlDyn) getService()).getPerm();
    if (vPermStr != null) {
      IPermission vPerm = getUniverse().getPermissionMgr().getIfExist(vPermStr);
      if (vPerm == null)
        throw new ScException("Unknown permission : " + vPermStr);
      getUniverse().checkPermission(vPerm);
    }

    // Extraction de l'urlDyn parsé.
    IUrlDynMgr vUrlDynMgr = (IUrlDynMgr) getService();
    // Shared cursor into the URL string; each parseUrl call moves it past the text its fragment
    // consumed.
    MutableInt vOffset = new MutableInt(0);
    fFragments = new ArrayList<IUrlDynFragment>();

    // Fragment racine
    IUrlDynFragmentModel vRootModel = vUrlDynMgr.getRootFragmentModel();
    IUrlDynFragment vFragment = vRootModel.parseUrl(fParamUrlDyn, vOffset, fParamRequest);
    // The root model must produce a fragment even when the URL is empty.
    if (vFragment == null)
      throw new ScException("The urlDynRootModel must return an IUrlDynFragment");
    fFragments.add(vFragment);
    // A null list is treated as no allowed children, so all remaining text becomes unknown
    // fragments.
    List<IUrlDynFragmentModel> vAllowedChildren = vRootModel.getAllowedChildren();
    if (vAllowedChildren == null)
      vAllowedChildren = new ArrayList<IUrlDynFragmentModel>();

    // Fragment enfants.
    childLoop: while (vOffset.intValue() < fParamUrlDyn.length()) {
      // The first child in list order that returns a fragment wins, so list order settles text
      // that several children could accept.
      for (IUrlDynFragmentModel vChild : vAllowedChildren) {
        vFragment = vChild.parseUrl(fParamUrlDyn, vOffset, fParamRequest);
        if (vFragment != null) {
          fFragments.add(vFragment);
          // A child with a null children list keeps the current set: if the root allows A and B
          // and A has none, the next fragment is again tried against A and B.
          if (vChild.getAllowedChildren() != null)
            vAllowedChildren = vChild.getAllowedChildren();
          continue childLoop;
        }
      }
      // On n'a pas trouvé de descendant valide => on enregistre un fragment unknown et on continue.
      fFragments.add(UnknownFragModel.DEFAULT.parseUrl(fParamUrlDyn, vOffset, fParamRequest));
    }

    // Propagation des données transversales.
    fTransversalDatas = new HashMap<String, Object>();
    // Entries are created last fragment first, then completed first fragment first, so every
    // completion sees what all fragments created.
    for (int i = fFragments.size() - 1; i >= 0; i--)
      fFragments.get(i).createTransDatasUp(fTransversalDatas);
    for (int i = 0; i < fFragments.size(); i++)
      fFragments.get(i).completeTransDatasDown(fTransversalDatas);

    // Excécution des composants à exécuter
    for (Object vData : fTransversalDatas.values())
      if (vData instanceof IUrlDynExecutable)
        ((IUrlDynExecutable) vData).execute(fParamUrlDyn, fFragments, fTransversalDatas, fParamRequest);

    return this;
  }

  public void setParamUrlDyn(String pParamUrlDyn) {
    fParamUrlDyn = pParamUrlDyn == null ? "" : pParamUrlDyn;
  }

  public void setParamRequest(HttpServletRequest pParamRequest) {
    fParamRequest = pParamRequest;
  }

  @Override
  public void sendDialogResult(IDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    // Stops at the first response returning true; if none does, this method writes nothing to the
    // response.
    for (IUrlDynResponse vResponse : ((IUrlDynMgr) getService()).getResponses())
      if (vResponse.respond(pDialog, fParamUrlDyn, fFragments, fTransversalDatas, pRequest, pResponse))
        break;

  }

}

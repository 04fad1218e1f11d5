package eu.velvevo.wsp.wspsvc;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.service.SvcBase;

/**
 * Implementation de base des services d'espace de type.
 */
public abstract class WspSvcBase extends SvcBase implements IWspService.IWspServiceInternal, Cloneable {

  /**
   * Workspace auquel est rattaché le service
   */
  protected IHWorkspace.IWorkspaceInternal fWsp;

  protected String fAnchor;

  protected String fInitType;

  /**
   * Une instance pour la déclaration et le default, à la loud est cloné.
   */
  public WspSvcBase(String pSvcCode) {
    fCode = pSvcCode;
  }

  @Override
  public IHWorkspace getWorkspace() {
    return fWsp;
  }

  @Override
  public String getAnchor() {
    return fAnchor;
  }

  @Override
  public String getSvcUrn() {
    // The URN is built once and cached as "anchor/workspaceCode/serviceCode". For example, anchor
    // "a", workspace "w" and code "lifeCycle" give "a/w/lifeCycle". The anchor and fWsp must be
    // set before the first call, because the cached value is never rebuilt.
    if (fUrn == null) {
      StringBuilder vBuf = new StringBuilder(64);
      vBuf.append(getAnchor());
      vBuf.append("/");
      vBuf.append(fWsp.hGetCodeWorkspace());
      vBuf.append("/");
      vBuf.append(fCode);
      fUrn = vBuf.substring(0);
    }
    return fUrn;
  }

  @Override
  public void setInitType(String pType) {
    fInitType = pType;
  }

  @Override
  public IWspServiceInternal cloneAndInitService(String pAnchor, IHWorkspace.IWorkspaceInternal pWsp, ECloneAndInitFrom pCloneAndInitFrom) {
    try {
      // For storageSheet the instance itself is bound and returned. Calling this again rebinds the
      // same object instead of creating a new one.
      if (pCloneAndInitFrom == ECloneAndInitFrom.storageSheet) {
        // Cas des maste storageSheet, toujours sur la même instance (pure stockage)
        fAnchor = pAnchor;
        fWsp = pWsp;
        fUnivers = pWsp.hGetRepository().getUniverse();
        return this;
      } else {
        // Cas des déclarations des types ou des déclarations des wsps
        WspSvcBase vClone = (WspSvcBase) clone(pCloneAndInitFrom);
        vClone.fAnchor = pAnchor;
        vClone.fWsp = pWsp;
        vClone.fUnivers = pWsp.hGetRepository().getUniverse();

        return vClone;
      }
    } catch (Exception e) {
      // Checked exceptions such as CloneNotSupportedException are rethrown as unchecked.
      throw TunneledException.wrap(e);
    }
  }

  /**
   * A redéfinir pour les services surchargeable. Ils reçoivent un service qui override. Utilisé uniquement sur les clones pour les services déclarés au niveau du workspace.
   * 
   * @param pSvc
   *          Le service à venir en surcharge..
   */
  @Override
  public IWspServiceInternal overrideService(IWspServiceInternal pSvc, ECloneAndInitFrom pCloneAndInitFrom) {
    throw new ScException("Override this WspSvc is not allowed : " + this);
  }

  /**
   * This is a shallow clone. Subclasses holding mutable state must override it to copy that state,
   * as WspSvcLifeCycle does.
   */
  protected WspSvcBase clone(ECloneAndInitFrom pCloneAndInitFrom) throws CloneNotSupportedException {
    return (WspSvcBase) super.clone();
  }
}

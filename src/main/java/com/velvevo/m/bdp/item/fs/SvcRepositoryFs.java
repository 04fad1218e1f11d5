package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHWorkspace;
import eu.velvevo.core.universe.Universe;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.wsp.pack.fs.PackFolderMgr;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.provider.fs.FsWspProvider;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IRepositoryHandler;

import java.io.File;
import java.util.List;

/**
 * Service holding a repository of workspaces on files ({@link HRepositoryFs2}): its packs (a
 * folder of packs), its workspaces (a folder), its internal data and the folder of root.ss.xml.
 */
public class SvcRepositoryFs extends SvcBase implements IRepositoryHandler {

  protected HRepositoryFs2 fRepository;
  protected File fDataFolder;
  protected File fPacksFolder;
  protected File fWspsFolder;
  protected String fSsOfSs;
  /** The URL anchor of the services of the workspaces: "&lt;anchor&gt;/&lt;wsp code&gt;/&lt;svc code&gt;" (none if null). */
  protected String fAnchorServices;
  /** Provider of the workspaces given by the loader, null for the folder fWspsFolder. */
  protected IWspProvider fWspProvider;

  /** A provider of workspaces told the repository it serves. */
  public interface IRepositoryAware {
    void setRepository(IRepository pRepository);
  }

  @Override
  public IRepository getRepository() {
    return fRepository;
  }

  @Override
  public ISvcDialog newDialog() {
    return null;
  }

  @Override
  public void initAndLinkSvcs() {
    super.initAndLinkSvcs();
    try {
      fRepository = new HRepositoryFs2(getUniverse());
      fRepository.setServerMode(true);
      if (fAnchorServices != null) {
        fRepository.setAnchorServices(fAnchorServices);
        // Copied to a local so the provider keeps this repository even if the field is later set
        // again.
        HRepositoryFs2 vRepos = fRepository;
        ((Universe) getUniverse()).addContextualServiceProvider(fAnchorServices, pWspCode -> {
          IHWorkspace vWsp = vRepos.getWsp(pWspCode, true);
          // Null for an unknown workspace code; otherwise the services of that workspace are
          // looked up by their code.
          return vWsp == null ? null : vWsp::getService;
        });
      }
      PackFolderMgr vPacks = new PackFolderMgr(fPacksFolder);
      IWspProvider vProvider = fWspProvider != null ? fWspProvider : new FsWspProvider(fRepository, fWspsFolder);
      // The provider learns the repository before initRepos is given it.
      if (vProvider instanceof IRepositoryAware) ((IRepositoryAware) vProvider).setRepository(fRepository);
      fRepository.initRepos(fDataFolder.getPath(), vPacks, vPacks, fSsOfSs, vProvider, null, false, true, true);
    } catch (Exception e) {
      // initAndLinkSvcs declares no checked exceptions, so failures are wrapped.
      throw new RuntimeException(e);
    }
  }

  @Override
  public void stopSvc(List<ISvcCycleChainedStep> pNextSteps) {
    super.stopSvc(pNextSteps);
    // Null when the HRepositoryFs2 constructor failed or the service was never initialized.
    if (fRepository != null) fRepository.unloadRepository();
  }
}

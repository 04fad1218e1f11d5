package eu.velvevo.wsp.wspsvc;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.core.service.IService;

/**
 * Les services permettent d'étendre les possibilités des espaces de travail. Un espace de travail s'appuie sur des services standard (ScArch, Entrepot de fichier, solr,
 * etc..) qui rendent de nombreux services essentiels. Mais certaines spécificités nécessitent l'ajout de services spécifiques.
 */
public interface IWspService extends IService {

  IHWorkspace getWorkspace();

  /**
   * Internal side used while building workspaces. A declared service is bound to each workspace
   * and may be overridden by a later declaration.
   */
  public interface IWspServiceInternal extends IWspService, IServiceInternal {

    /**
     * Where the service is being attached from. storageSheet reuses the same instance, while the
     * other values produce a clone (see WspSvcBase).
     */
    public static enum ECloneAndInitFrom {
      wspType, storageSheet, wspMaster
    };

    IWspService.IWspServiceInternal cloneAndInitService(String pAnchor, IHWorkspace.IWorkspaceInternal pWsp, ECloneAndInitFrom pCloneAndInitFrom);

    IWspService.IWspServiceInternal overrideService(IWspService.IWspServiceInternal pSvc, ECloneAndInitFrom pCloneAndInitFrom);

    void writeXml(IXmlWriter pWriter) throws Exception;

    void setInitType(String pType);
  }
}

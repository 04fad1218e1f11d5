package eu.velvevo.wsp.provider;

import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.wsptype.WspType;

import java.util.Map;

/** Lists and creates the workspaces of a repository. */
public interface IWspProvider {

  /**
   * The repository whose workspaces this provider lists; FsWspProvider receives it in its
   * constructor.
   */
  IRepository getRepository();

  /** null if no workspace has this code (or alias). */
  IWspDefinition getWspDefinition(String pWspCode);

  /** Code of the workspace owning the node pSrcId, null if unknown. */
  String getWspCodeOwnerFromSrcId(String pSrcId);

  /**
   * Creates a workspace of type pWspType.
   * @param pParams properties of the new workspace (title, code, ...), may be null.
   */
  IWspDefinition createWsp(Map<String, Object> pParams, WspType pWspType) throws Exception;

  /** pOrder: listeners with a lower order are called first. */
  void addWspDefListener(IWspDefListener pListener, int pOrder);

  /** This provider as a pClass, or null. */
  <T> T getAdapted(Class<T> pClass);
}

package eu.velvevo.core.utils;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import com.velvevo.src.feature.transform.SrcFeatureTransform;
import com.velvevo.src.fs.mini.FsMiniSrcNode;

import eu.velvevo.core.service.transform.SvcTransform;
import eu.velvevo.core.universe.IUniverse;

import java.io.File;

/**
 * A node of the disk (see FsMiniSrcNode) used within a universe: the extension points that apply
 * to it ({@link SrcFeatureRoles#EXTPOINTS_ASPECT}) and its transform manager
 * ({@link SrcFeatureTransform#TRANSFORMMGR_ASPECT}) are those of the universe, and so for the nodes
 * found from it.
 */
public class FsSrcNodeInUniverse extends FsMiniSrcNode {

  private static final long serialVersionUID = 1L;

  /**
   * Transient: the universe is not serialized with the node.
   */
  protected transient IUniverse fUniverse;

  /**
   * A node on a file or folder of the disk, in pUniverse.
   *
   * @param pFile a canonical file (see File.getCanonicalFile()).
   * @param pAsRoot true: the node is the root of its tree (URI ""); false: the tree is the whole
   *          file system and the URI of the node is its path.
   */
  public static ISrcNode newNodeFromCanonicalFile(IUniverse pUniverse, File pFile, boolean pAsRoot) {
    return new FsSrcNodeInUniverse(pUniverse, pFile, pAsRoot ? pFile : null);
  }

  public FsSrcNodeInUniverse(IUniverse pUniverse, File pFile, File pRoot) {
    super(pFile, pRoot);
    fUniverse = pUniverse;
  }

  protected FsSrcNodeInUniverse(IUniverse pUniverse, String pPath) {
    super(pPath);
    fUniverse = pUniverse;
  }

  public IUniverse getUniverse() {
    return fUniverse;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    // Identity checks on the aspect definitions. These two aspects come from the universe instead
    // of the disk node; any other aspect is left to FsMiniSrcNode.
    if (pDefinition == SrcFeatureRoles.EXTPOINTS_ASPECT) return (T) fUniverse.getExtPoints();
    if (pDefinition == SrcFeatureTransform.TRANSFORMMGR_ASPECT) return (T) SvcTransform.getTransformMgr(fUniverse);
    return super.getAspect(pDefinition);
  }

  @Override
  protected FsMiniSrcNode xNewNode(String pUri, File pFile) {
    // Every node created from this one is an FsSrcNodeInUniverse with the same universe, root and
    // alias resolver, so it answers the same aspects.
    FsSrcNodeInUniverse vNode = new FsSrcNodeInUniverse(fUniverse, pFile.getPath());
    vNode.initNode(pUri, fRoot);
    vNode.fAliasResolver = fAliasResolver;
    return vNode;
  }
}

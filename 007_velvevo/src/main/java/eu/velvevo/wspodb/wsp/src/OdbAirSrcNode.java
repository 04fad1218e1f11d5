/*
 * Represents a workspace item addressed by a special URI of the form
 * "/~air/<scid>/<contentName>[/<pathRes>]", resolving it to a database stateless node through its
 * scid instead of through its path. Static helpers build and parse that URI, and the instance
 * methods reuse them to answer `getSrcId`, `getStatelessNode` and `moveFrom`. Resolved stateless
 * nodes are cached per thread in the database's retained objects, keyed by this node. A move that
 * keeps the scid but changes the content name is done as an in-place rename inside a transaction.
 */
package eu.velvevo.wspodb.wsp.src;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.lib.link.ValueRevLinksUUBsp;
import eu.velvevo.orient.utils.OptimisticUpdateAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.IValueSrcContentId;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;
import eu.velvevo.wspodb.wsp.prx.NetProxyEngine;

public class OdbAirSrcNode extends OdbLiveSrcNode {
  
  /**
   * Skips the "~air" and scid segments and returns everything after the content name, or null when
   * there is none; for "/~air/ABC/item.xml/sub/res" the slashes are found at 9 and 18, giving
   * "sub/res".
   */
  public static String extractPathResFromAirUri(String pSpecialSrcUri) {
    int vStart = pSpecialSrcUri.indexOf('/',1)+1;
    // /~air SKIP
    vStart = pSpecialSrcUri.indexOf('/', vStart);
    // SU SKIP
    vStart = pSpecialSrcUri.indexOf('/', vStart+1);
    return (vStart > 0) ? pSpecialSrcUri.substring(vStart+1) : null;
  }
  
  /**
   * Returns the segment between the scid and the optional path resource;
   * "/~air/ABC/item.xml/sub/res" gives substring(10,18) = "item.xml", and "/~air/ABC/item.xml"
   * gives "item.xml" because no closing slash is found.
   */
  public static String extractContentNameFromAirUri(String pSpecialSrcUri) {
    int vStart = pSpecialSrcUri.indexOf('/',1)+1;
    // /~air SKIP
    vStart = pSpecialSrcUri.indexOf('/', vStart);
    if(vStart<0) return null;
    // SU
    int vEnd = pSpecialSrcUri.indexOf('/', vStart+1);
    return (vEnd > 0) ? pSpecialSrcUri.substring(vStart+1, vEnd) : pSpecialSrcUri.substring(vStart+1);
  }
  
  /**
   * Returns the segment right after "/~air/", so "/~air/ABC/item.xml" gives substring(6,9) =
   * "ABC"; a slash must follow the scid for the end index to be valid.
   */
  public static String extractScIdItemFromAirUri(String pSpecialSrcUri) {
    int vStart = pSpecialSrcUri.indexOf('/',1)+1;
    // /~air SKIP
    int vEnd = pSpecialSrcUri.indexOf('/', vStart);
    // SU SKIP
    return pSpecialSrcUri.substring(vStart, vEnd);
  }
  
  /**
   * True only when a third slash follows the content name, which is the same test
   * `extractPathResFromAirUri` uses to decide between a path and null.
   */
  public static boolean isPathResInAirUri(String pSpecialSrcUri) {
    int vStart = pSpecialSrcUri.indexOf('/',1)+1;
    // /~air SKIP
    vStart = pSpecialSrcUri.indexOf('/', vStart);
    // SU SKIP
    vStart = pSpecialSrcUri.indexOf('/', vStart+1);
    return vStart > 0;
  }
  
  public static String buildSpecialSrcUriAirNode(IValueSrcContent<?> pMasterNode) {
    StringBuilder vUri = new StringBuilder(64);
    vUri.append("/~air/");
    buildUriResAir(pMasterNode, vUri);
    return vUri.toString();
  }
  
  public static String buildSpecialSrcUriAirItem(IValueSrcContentId<?> pMasterNode) {
    return "/~air/"+pMasterNode.getPublicScId()+"/"+pMasterNode.getContentName();
  }
  
  /**
   * Walks up while the parent reached through the has-child reverse link carries a proxy
   * extension, so the scid comes from the first ancestor that is not under a proxy. Each level
   * appends "/name" on the way back, so a child of a proxied node yields
   * "<parentScid>/<parentName>/<childName>".
   */
  protected static void buildUriResAir(IValueSrcContent<?> pMasterNode, StringBuilder pUri) {
    ValueRevLinksUUBsp<?> vParentLink = pMasterNode.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_SRC_HASCHILD);
    // Si le parent n'est pas un node de wsp (ie. le parent est un extension "proxy")
    if(vParentLink != null && vParentLink.getLinker() != null && vParentLink.getLinker().getValue().getExtension(WspOdbTypes.PROXY) != null)
      // On remonte sur le parent
      buildUriResAir(vParentLink.getLinker().getValue(), pUri);
    else {
      // With assertions enabled, the node that supplies the scid must carry neither the DRV_SRC
      // nor the DRF_SRC extension.
      assert pMasterNode.getExtension(WspOdbTypes.DRV_SRC) == null && pMasterNode.getExtension(WspOdbTypes.DRF_SRC) == null;
      // On prend le scid le plus proche de la racine du node.
      pUri.append(pMasterNode.getExtension(WspOdbTypes.SCID).getScId());
    }
    pUri.append('/').append(pMasterNode.getContentName());
  }

  public OdbAirSrcNode(OdbWspDefinition pWspDef, String pUri) {
    super(pWspDef, pUri);
  }
  
  /**
   * Stores the given stateless node in the thread's retained objects under this node, so
   * `getStatelessNode` returns it at its cache lookup without loading it again by scid.
   */
  public OdbAirSrcNode(OdbWspDefinition pWspDef, StatelessSrcNode pStateless) {
    super(pWspDef, buildSpecialSrcUriAirNode(pStateless.getMasterValue()));
    fWspDefinition.getDbDriver().getThreadLocalDatabase().getRetainedObjects().put(this, pStateless);
  }
  
  @Override
  public String getSrcId(boolean pCreateIfNone) {
    if(pCreateIfNone || isPathResInAirUri(fUri)) return super.getSrcId(pCreateIfNone);
    return SrcFeatureIds.buildSrcIdFromIdValue(extractScIdItemFromAirUri(fUri));
  }

  @Override
  public void moveFrom(final ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    final String vFromSrcUri = pFrom.getSrcUri();
    if(!extractScIdItemFromAirUri(vFromSrcUri).equals(extractScIdItemFromAirUri(fUri)) || extractContentNameFromAirUri(vFromSrcUri).equals(extractContentNameFromAirUri(fUri)))
      super.moveFrom(pFrom, pIfTargetExist, pOptions);
    else {
      // Renames apply only to whole items, so a path resource on either side is refused.
      if(extractPathResFromAirUri(vFromSrcUri) != null || extractPathResFromAirUri(fUri) != null)
        throw new ScException("Move operation not allowed");
      OdbWspSrcNodeAbstract vFrom = pFrom.getAspect(ODBWSPSRCNODE_ASPECT_TYPE);
      IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
      vDb.begin();
      try {
        new OptimisticUpdateAbstract<Void>(vDb) {
          @Override
          protected void execute() throws Exception {
            StatelessSrcNode vFromStatelessNode = vFrom.getStatelessNode(ScSecurity.isEnhancedSecurity());
            String vOldName = pFrom.getContentName();
            vFromStatelessNode.getWritableValue(true).setContentName(extractContentNameFromAirUri(fUri));
            vFromStatelessNode.saveExtensions(true);
            // Drops cached stateless nodes whose content name may no longer match their URI,
            // before the rename listeners run.
            getDb().getRetainedObjects().clear();
            onItemRenamed(getDb(), vFromStatelessNode, vOldName, pOptions);
          }
        }.run();
      } catch(Throwable e) {
        // Any failure rolls back the transaction begun above and is rethrown wrapped, so nothing
        // is committed or dispatched.
        vDb.rollback();
        throw TunneledException.wrap(e);
      }
      vDb.commit();
      // The move is dispatched only after the commit, then the thread cache is cleared again.
      fWspDefinition.dispatchSrcMoveIntraWsp(vFrom, this, true);
      vDb.getRetainedObjects().clear();
      return;
    }
  }

  @Override
  public StatelessSrcNode getStatelessNode(boolean pCheckWspOwner) {
    StatelessSrcNode vResult;
    if((vResult = fWspDefinition.getPendingSession(this)) != null) return vResult;
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    if((vResult = (StatelessSrcNode)vDb.getRetainedObjects().get(this))!=null) return vResult;
    vResult = getStatelessNodeFromScId(extractScIdItemFromAirUri(fUri));
    if(!extractContentNameFromAirUri(fUri).equals(vResult.getContentName())) {
      vResult = newStatelessNodeNull();
    } else {
      String vPathRes = extractPathResFromAirUri(fUri);
      if(vPathRes != null) vResult = (StatelessSrcNode)SrcFeaturePaths.findNodeByPath(vResult, vPathRes, false);
      if(pCheckWspOwner && (vResult == null || checkOwnerWsp(vResult, false)==null))
        vResult = newStatelessNodeNull();
    }
    // The result, including a null node, is cached under this node, so later calls on the same
    // thread skip the lookup.
    vDb.getRetainedObjects().put(this, vResult);
    return vResult;
  }
  
  @Override
  protected StatelessSrcNode checkOwnerWsp(StatelessSrcNode pStatelessNode, boolean pCreateProxy) throws ScSecurityError {
    if(pStatelessNode != null && !pStatelessNode.isNew()) {
      if(pCreateProxy && OdbTransientSrcNode.sEnableProxy) {
        if(!fWspDefinition.getWspMasterRid().equals(pStatelessNode.getWspRoot().getRidMaster())) {
          // Si une transaction est déjà en cours, on exécute les opérations dans une nouvelle session d'accès à la base.
          IValueSrcContentId<?> vResult;
          IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
          // Proxy creation runs in a separately acquired database session when the thread's
          // database is already in a transaction, and that session is closed afterwards.
          if(vDb.isInTransaction()) {
            IDatabase vNewDb = fWspDefinition.getDbDriver().acquireDatabase();
            try {
              // Le workspace d'un proxy est le workspace de base.
              OdbWspDefinition vWspDefBase = fWspDefinition.getWspProvider().getWspDefinition(pStatelessNode.getWspRoot().getContentName());
              pStatelessNode.setWspDef(vWspDefBase);
              vResult = NetProxyEngine.getOrCreateProxy(pStatelessNode, vWspDefBase, vNewDb, fWspDefinition);
            } finally {
              vNewDb.close();
            }
            // The proxy was written through the other session, so the thread's retained objects
            // and level-1 cache are cleared.
            vDb.getRetainedObjects().clear();
            vDb.getLevel1Cache().clear();
          } else {
            OdbWspDefinition vWspDefBase = fWspDefinition.getWspProvider().getWspDefinition(pStatelessNode.getWspRoot().getContentName());
            pStatelessNode.setWspDef(vWspDefBase);
            vResult = NetProxyEngine.getOrCreateProxy(pStatelessNode, vWspDefBase, vDb, fWspDefinition);
          } 
          // The proxy value is turned back into a stateless node and cached under this node in
          // place of the original.
          pStatelessNode = getStatelessNodeFromValue(vResult);
          vDb.getRetainedObjects().put(this, pStatelessNode);
        }
      } else {
        if(! fWspDefinition.getWspRid().equals(pStatelessNode.getWspRoot().getRidWritable()))
          return null;
      }
    }
    return pStatelessNode;
  }

}

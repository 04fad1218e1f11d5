/*
 * Represents a read-only view of an item in another workspace, addressed by a special URI of the
 * form "/~ext/<scid>/<contentName>[/<pathRes>]". Static helpers parse and build that URI.
 * `getStatelessNode` resolves it by scid and optional path, and caches the result per thread in
 * the database's retained objects. The ownership check accepts only nodes whose root workspace is
 * public. Content reads go through `RenamedContentBuilder` and fall back to the raw stored content
 * when it returns null.
 */
package eu.velvevo.wspodb.wsp.src;

import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.wsp.item.IItemDataKeys;
import eu.velvevo.wsp.repos.WspUri;
import eu.velvevo.wspodb.stateless.src.StatelessFactory;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeId;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

import java.io.InputStream;

public class OdbExternalSrcNode extends OdbReadOnlySrcNode {

  /**
   * Returns the text after the content name, or null when no third slash exists; it parses the
   * same way as the air variant.
   */
  public static String extractPathResFromExtUri(String pSpecialSrcUri) {
    int vStart = pSpecialSrcUri.indexOf('/',1)+1;
    // /~ext SKIP
    vStart = pSpecialSrcUri.indexOf('/', vStart);
    // SU SKIP
    vStart = pSpecialSrcUri.indexOf('/', vStart+1);
    return (vStart > 0) ? pSpecialSrcUri.substring(vStart+1) : null;
  }
  
  /**
   * Returns the segment right after "/~ext/"; a slash must follow the scid for the end index to be
   * valid.
   */
  public static String extractScIdItemFromExtUri(String pSpecialSrcUri) {
    int vStart = pSpecialSrcUri.indexOf('/',1)+1;
    // /~ext SKIP
    int vEnd = pSpecialSrcUri.indexOf('/', vStart);
    // SU SKIP
    return pSpecialSrcUri.substring(vStart, vEnd);
  }
  
  public static boolean isPathResInExtUri(String pSpecialSrcUri) {
    int vStart = pSpecialSrcUri.indexOf('/',1)+1;
    // /~ext SKIP
    vStart = pSpecialSrcUri.indexOf('/', vStart);
    // SU SKIP
    vStart = pSpecialSrcUri.indexOf('/', vStart+1);
    return vStart > 0;
  }
  
  /**
   * Climbs one parent for each slash in the target's resource part, so the scid written is that of
   * the node where the resource path starts. The resource is then appended directly after the
   * content name.
   */
  public static String buildSpecialSrcUriExtNode(StatelessSrcNodeId pExtNode, String pTargetSrcUri) {
    StatelessSrcNodeId vSrcNode = pExtNode;
    String vUriRes = WspSrcUtil.extractItemUriRes(pTargetSrcUri);
    // Si le target src pointe sur une ressource.
    if(vUriRes != null) {
      // On récupère l'existance des caracteres "/" dans la ressource
      for(int vSlash = vUriRes.indexOf('/'); vSlash >= 0; vSlash = vUriRes.indexOf('/',vSlash+1))
        // Pour chaque "/" trouvé on remonte sur le parent.
        // Cette technique permet d'obtenir le scid qui correspond au début de la ressource.
        vSrcNode = (StatelessSrcNodeId)vSrcNode.getNodeLnkParent();
    }
    StringBuilder vSb = new StringBuilder(64);
    vSb.append("/~ext/");
    vSb.append(vSrcNode.getPhysicScId(true))
       .append('/');
    vSb.append(vSrcNode.getContentName());
    if(vUriRes != null) vSb.append(vUriRes);
    return vSb.toString();
  }
  
  public OdbExternalSrcNode(OdbWspDefinition pWspDef, String pUri) {
    super(pWspDef, pUri);
  }
  
  @Override
  public String getSrcId(boolean pCreateIfNone) {
    // With a path resource, the id comes from the resolved node's physic scid and is null unless
    // that node is a `StatelessSrcNodeId`; otherwise it is built from the scid in the URI.
    if(isPathResInExtUri(fUri)) {
      StatelessSrcNode vStatelessSrcNode = checkOwnerWsp(getStatelessNode(false), pCreateIfNone);
      if(vStatelessSrcNode == null || !(vStatelessSrcNode instanceof StatelessSrcNodeId))
        return null;
      else
        return SrcFeatureIds.buildSrcIdFromIdValue(((StatelessSrcNodeId)vStatelessSrcNode).getPhysicScId(pCreateIfNone));
    } else return SrcFeatureIds.buildSrcIdFromIdValue(extractScIdItemFromExtUri(fUri));
  }
  
  @Override
  public long getContentSize() {
    // Size and stream share one rule: if `RenamedContentBuilder` returns a blob, that blob is
    // used, otherwise the stored content of the stateless node is used.
    StatelessSrcNodeId vStateless = (StatelessSrcNodeId)getStatelessNode(ScSecurity.isEnhancedSecurity());
    IBlob vContent = RenamedContentBuilder.getRenamedWithPhysicIds(this, this, vStateless);
    return (vContent == null)? vStateless.getContentSize() : vContent.getLength();
  }
  
  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    StatelessSrcNodeId vStateless = (StatelessSrcNodeId)getStatelessNode(ScSecurity.isEnhancedSecurity());
    IBlob vContent = RenamedContentBuilder.getRenamedWithPhysicIds(this, this, vStateless);
    return (vContent == null) ? vStateless.newInputStream(pEnsureBuffered) : vContent.getInputStream(false);
  }
  
  @Override
  public int getContentStatus() {
    return super.getContentStatus();
  }


  @Override
  protected StatelessSrcNode fillField(IDatasCollector pFieldsToCollect, String pDataKey, StatelessSrcNode pStatelessNode) throws Exception {
    if(pDataKey == IItemDataKeys.DATAKEY_ITFULLURIINOWNERWSP) {
      if(pStatelessNode == null) pStatelessNode = getStatelessNode(ScSecurity.isEnhancedSecurity());
      pFieldsToCollect.setData(pDataKey, WspUri.buildFullUri(pStatelessNode.getWspDef().getWspCode(), pStatelessNode.getSrcUri(), null));
    } else super.fillField(pFieldsToCollect, pDataKey, pStatelessNode);
    return pStatelessNode;
  }
  
  @Override
  public StatelessSrcNode getStatelessNode(boolean pCheckWspOwner) {
    if(!fWspDefinition.isExtIt()) return newStatelessNodeNull();
    StatelessSrcNode vResult;
    
    if((vResult = fWspDefinition.getPendingSession(this)) != null) return vResult;
    
    IDatabase vDb = fWspDefinition.getDbDriver().getThreadLocalDatabase();
    if((vResult = (StatelessSrcNode)vDb.getRetainedObjects().get(this))!=null) return pCheckWspOwner && checkOwnerWsp(vResult, false) == null ? newStatelessNodeNull() : vResult;
    
    vResult = getStatelessNodeFromScId(extractScIdItemFromExtUri(fUri));
    // The owner check runs on the scid node before the path is resolved. A rejected node becomes a
    // null node and is cached like any other result.
    if (vResult != null && pCheckWspOwner) vResult = checkOwnerWsp(vResult, false);
    if (vResult != null) {
      String vPathRes = extractPathResFromExtUri(fUri);
      if(vPathRes != null) vResult = (StatelessSrcNode) SrcFeaturePaths.findNodeByPath(vResult, vPathRes, false);
    } else vResult = newStatelessNodeNull();
    vDb.getRetainedObjects().put(this, vResult);
    return vResult;
  }
  
  @Override
  protected StatelessSrcNode checkOwnerWsp(StatelessSrcNode pStatelessNode, boolean pCreateProxy) throws ScSecurityError {
    if(pStatelessNode != null && !pStatelessNode.isNew()) {
      String vWspCd = pStatelessNode.getWspRoot().getContentName();
      if(vWspCd == null)
        return null;
      else {
        OdbWspDefinition vOtherWspDef = fWspDefinition.getWspProvider().getWspDefinition(vWspCd);
        if(!vOtherWspDef.isPublicWsp())
          return null;
        else
          return pStatelessNode;
      }
    } else
      return pStatelessNode;
  }

  @Override
  public StatelessSrcNode getStatelessNodeFromValue(IValueSrcContent<?> pSrcValue) {
     return StatelessFactory.createSrcNodeFromValue(pSrcValue, fWspDefinition.getWspProvider());
  }
}

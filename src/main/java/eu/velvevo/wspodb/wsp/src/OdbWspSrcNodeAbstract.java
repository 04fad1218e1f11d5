package eu.velvevo.wspodb.wsp.src;

import com.orientechnologies.orient.core.id.ORID;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.IFieldsAspect;
import com.velvevo.src.feature.history.SrcFeatureHistory;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.feature.tasks.ITasksAspect;
import com.velvevo.src.helpers.base.SrcNodeBase;
import com.velvevo.src.search.ISearchExecutor;

import eu.velvevo.commons.security.IRolesCurrentUser;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeId;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.search.SearchExecutorOdb;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;
import eu.velvevo.wspodb.wsp.act.OdbWspTasks;

import eu.velvevo.commons.stream.bytes.IBlob;

import java.io.InputStream;
import java.lang.ref.Reference;
import java.util.List;

/**
 * A node of a database workspace found by its URI; its state is read from its stateless node
 * ({@link #getStatelessNode}).
 */
public abstract class OdbWspSrcNodeAbstract extends SrcNodeBase implements IFieldsAspect, IRolesCurrentUser, RenamedContentBuilder.ICachableContent {

  public static final ISrcAspectDef<OdbWspSrcNodeAbstract> ODBWSPSRCNODE_ASPECT_TYPE = new SrcAspectDef<>("odbWspSrcNode", false);

  protected final OdbWspDefinition fWspDefinition;
  protected final String fUri;
  protected Reference<IBlob> fCacheContent;
  /**
   * -1 until setCacheContent is first called.
   */
  protected long fCacheLastTimestamp = -1;

  protected OdbWspSrcNodeAbstract(OdbWspDefinition pWspDef, String pUri) {
    fWspDefinition = pWspDef;
    fUri = pUri;
  }

  /** Appends pRid to pUri as cluster_position. */
  public static void appendRidToUri(StringBuilder pUri, ORID pRid) {
    // Example: RID #12:34 is appended as "12_34", without '#' or ':'.
    pUri.append(pRid.getClusterId()).append('_').append(pRid.getClusterPosition().longValue());
  }

  @Override
  public Reference<IBlob> getCacheContent() {
    return fCacheContent;
  }

  @Override
  public void setCacheContent(Reference<IBlob> pContent, long pTimestamp) {
    fCacheContent = pContent;
    fCacheLastTimestamp = pTimestamp;
  }

  @Override
  public long getCacheLastTimestamp() {
    return fCacheLastTimestamp;
  }

  public OdbWspDefinition getWspDefinition() {
    return fWspDefinition;
  }

  @Override
  public String getSrcUri() {
    return fUri;
  }

  /** The stateless node of this node; with pCheckWspOwner, a node of another workspace is refused. */
  public abstract StatelessSrcNode getStatelessNode(boolean pCheckWspOwner);

  @Override
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    if (pDefinition == ODBWSPSRCNODE_ASPECT_TYPE) return (T) this;
    if (pDefinition == IFieldsAspect.TYPE) return (T) this;
    // The owner of the stateless node is checked only under enhanced security.
    if (pDefinition == StatelessSrcNode.STATELESSSRCNODE_ASPECT_TYPE) return (T) getStatelessNode(ScSecurity.isEnhancedSecurity());
    // A new tasks aspect is built on each call; it holds only the workspace definition.
    if (pDefinition == ITasksAspect.TYPE) return (T) new OdbWspTasks(fWspDefinition);
    if (pDefinition == ISearchExecutor.TYPE) return (T) SearchExecutorOdb.SINGLETON;
    return super.getAspect(pDefinition);
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) {
    // The URI is resolved by the workspace definition, not relative to this node.
    return createWspSrcNode(pUri);
  }

  protected OdbWspSrcNodeAbstract createWspSrcNode(String pUri) {
    return fWspDefinition.createWspSrcNode(pUri);
  }

  @Override
  public int getContentStatus() {
    // These accessors check the owner only under enhanced security, as in getAspect.
    return getStatelessNode(ScSecurity.isEnhancedSecurity()).getContentStatus();
  }

  @Override
  public long getContentSize() {
    return getStatelessNode(ScSecurity.isEnhancedSecurity()).getContentSize();
  }

  @Override
  public long getLastModif() {
    return getStatelessNode(ScSecurity.isEnhancedSecurity()).getLastModif();
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    return getStatelessNode(ScSecurity.isEnhancedSecurity()).newInputStream(pEnsureBuffered);
  }

  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChilds) {
    return getStatelessNode(ScSecurity.isEnhancedSecurity()).listChildrenNames(pListToAppend, pStatusChilds);
  }

  /** The srcId of the node (from its scId, given if it has none and pCreateIfNone), null if none. */
  public String getSrcId(boolean pCreateIfNone) {
    StatelessSrcNode vNode = getStatelessNode(ScSecurity.isEnhancedSecurity());
    // A new node, or one that is not a StatelessSrcNodeId, has no srcId. getPublicScId may also
    // return null when pCreateIfNone is false.
    String vScId = vNode instanceof StatelessSrcNodeId && !vNode.isNew() ? ((StatelessSrcNodeId) vNode).getPublicScId(pCreateIfNone) : null;
    return vScId != null ? SrcFeatureIds.buildSrcIdFromIdValue(vScId) : null;
  }

  /** No roles are specified on the nodes of a database workspace: pSetToUpdate is kept. */
  @Override
  public void overrideRoles(RolesSet pSetToUpdate) {
  }

  @Override
  public RolesSet getInheritedRoles() {
    // The inherited roles are those of the user of the current thread.
    return RolesSet.initUserRoles(ThreadUser.getUser());
  }

  @Override
  public void fillFields(IDatasCollector pFieldsToCollect) throws Exception {
    StatelessSrcNode vStateless = null;
    // The stateless node is handed from one field to the next, so a subclass can load it once and
    // reuse it for the following fields.
    pFieldsToCollect.startIterate();
    for (String vKey = pFieldsToCollect.nextUnfilledDataKey(); vKey != null; vKey = pFieldsToCollect.nextUnfilledDataKey()) {
      vStateless = fillField(pFieldsToCollect, vKey, vStateless);
    }
  }

  /**
   * Sets the field pDataKey in pFieldsToCollect if this node has a value of its own for it;
   * pStatelessNode is the stateless node loaded by a former field (or null), returned for the next.
   */
  protected StatelessSrcNode fillField(IDatasCollector pFieldsToCollect, String pDataKey, StatelessSrcNode pStatelessNode) throws Exception {
    // The key is compared by identity: only the constant itself matches, not an equal string.
    // Nodes reached here are always reported as not trashed.
    if (pDataKey == SrcFeatureHistory.DATAKEY_SRCTRASHED) pFieldsToCollect.setData(pDataKey, Boolean.FALSE);
    return pStatelessNode;
  }

  /** The node of scId pScId (in any workspace of the provider), the null node if none. */
  protected StatelessSrcNode getStatelessNodeFromScId(String pScId) {
    StatelessSrcNode vResult = fWspDefinition.getWspProvider().findStatelessNodeByScId(pScId);
    // Never returns null: an unknown scId gives the null node.
    return vResult != null ? vResult : newStatelessNodeNull();
  }

  /** An absent node. */
  protected StatelessSrcNode newStatelessNodeNull() {
    return fWspDefinition.createStatelessSrcContentFromValue(null);
  }

  public StatelessSrcNode getStatelessNodeFromValue(IValueSrcContent<?> pSrcValue) {
    StatelessSrcNode vNode = fWspDefinition.createStatelessSrcContentFromValue(pSrcValue);
    // The node gets a parent link built from the node itself.
    return vNode.setNodeLnkParent(eu.velvevo.wspodb.stateless.src.StatelessFactory.createParentFromChild(vNode, fWspDefinition));
  }

  /** pStatelessNode if it is a node of this workspace (or null or new), else null. */
  protected StatelessSrcNode checkOwnerWsp(StatelessSrcNode pStatelessNode, boolean pCreateProxy) throws ScSecurityError {
    // Null and new nodes are returned as they are, since they have no workspace root to compare.
    if (pStatelessNode == null || pStatelessNode.isNew()) return pStatelessNode;
    return fWspDefinition.getWspRid().equals(pStatelessNode.getWspRoot().getRidWritable()) ? pStatelessNode : null;
  }
}

package eu.velvevo.wspodb.wsp.src;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.copymove.ICopyMoveAspect;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;

import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The current state of a node of a database workspace ({@link OdbWspDefinition}): a node of its
 * tree is read from the index of the workspace; a node of a special URI ("/~...") from its stateless node.
 */
public class OdbLiveSrcNode extends OdbWspSrcNodeAbstract implements ICopyMoveAspect {

  public OdbLiveSrcNode(OdbWspDefinition pWspDef, String pUri) {
    super(pWspDef, pUri);
  }

  /** True for a node of the tree, false for a special URI. */
  protected boolean isTreeUri() {
    // Every URI that does not start with "/~" is served by the workspace index.
    return !fUri.startsWith("/~");
  }

  @Override
  public StatelessSrcNode getStatelessNode(boolean pCheckWspOwner) {
    return (StatelessSrcNode) fWspDefinition.getStatelessRoot().findNodeByUri(fUri);
  }

  @Override
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    // This node handles copy and move itself; other aspects go to the base class.
    if (pDefinition == ICopyMoveAspect.TYPE) return (T) this;
    return super.getAspect(pDefinition);
  }

  @Override
  public int getContentStatus() {
    return isTreeUri() ? fWspDefinition.getStatus(fUri) : super.getContentStatus();
  }

  @Override
  public long getContentSize() {
    return isTreeUri() ? fWspDefinition.getSize(fUri) : super.getContentSize();
  }

  @Override
  public long getLastModif() {
    return isTreeUri() ? fWspDefinition.getLastModif(fUri) : super.getLastModif();
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    // The whole content of a tree node is read into memory.
    return isTreeUri() ? new ByteArrayInputStream(fWspDefinition.read(fUri)) : super.newInputStream(pEnsureBuffered);
  }

  /** The content is written in the database when the stream is closed. */
  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    // Writes always go through the stateless node, for tree URIs too.
    return getStatelessNode(ScSecurity.isEnhancedSecurity()).newOutputStream(pEnsureBuffered);
  }

  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChilds) {
    return isTreeUri() ? fWspDefinition.listChildren(fUri, pStatusChilds, pListToAppend) : super.listChildrenNames(pListToAppend, pStatusChilds);
  }

  @Override
  public void createAsFile() throws Exception {
    // For a tree URI, a node whose status is already 1 keeps its content; otherwise an empty
    // content is written.
    if (!isTreeUri()) getStatelessNode(ScSecurity.isEnhancedSecurity()).createAsFile();
    else if (getContentStatus() != 1) fWspDefinition.write(fUri, new byte[0]);
  }

  @Override
  public void createAsFolder() throws Exception {
    if (!isTreeUri()) getStatelessNode(ScSecurity.isEnhancedSecurity()).createAsFolder();
    else fWspDefinition.mkdir(fUri);
  }

  @Override
  public boolean removeSrc() throws Exception {
    return isTreeUri() ? fWspDefinition.remove(fUri) : getStatelessNode(ScSecurity.isEnhancedSecurity()).removeSrc();
  }

  @Override
  public void copyFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    SrcFeatureCopyMove.copyByStreams(pFrom, this, pIfTargetExist);
  }

  @Override
  public void moveFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    // A move is a copy followed by a removal. If the copy throws, the source is kept. If the
    // removal fails, both nodes exist.
    SrcFeatureCopyMove.copyByStreams(pFrom, this, pIfTargetExist);
    pFrom.removeSrc();
  }

  /**
   * Called in the transaction renaming the item pNode (formerly pOldName). Air items are known by
   * their scId only: nothing else depends on their name here.
   */
  protected void onItemRenamed(IDatabase pDb, StatelessSrcNode pNode, String pOldName, Object... pOptions) {
  }
}

package eu.velvevo.wspodb.stateless.src;

import com.orientechnologies.orient.core.id.ORID;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.helpers.base.SrcNodeBase;

import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.ValueSrcContent;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A node of a database workspace read from its record value (the master value), its parent node
 * (null for the root of its tree) and its workspace. It keeps no state of its own: writes go
 * through its workspace definition, by URI. A node whose value has no record is a new (absent) node.
 */
public class StatelessSrcNode extends SrcNodeBase {

  public static final ISrcAspectDef<StatelessSrcNode> STATELESSSRCNODE_ASPECT_TYPE = new SrcAspectDef<>("statelessSrcNode", false);

  protected IValueSrcContent<?> fMasterValue;
  protected OdbWspDefinition fWspDef;
  protected ISrcNode fParent;
  /**
   * When set, this overrides the URI built from the parents.
   */
  protected String fForcedUri;

  public StatelessSrcNode(IValueSrcContent pValue, OdbWspDefinition pWspDef) {
    fMasterValue = pValue;
    fWspDef = pWspDef;
  }

  public OdbWspDefinition getWspDef() {
    return fWspDef;
  }

  public void setWspDef(OdbWspDefinition pWspDef) {
    fWspDef = pWspDef;
  }

  /** The value of the node (created empty, without record, for an absent node). */
  public IValueSrcContent<?> getMasterValue() {
    // The value is created lazily, so an absent node still has a value that can hold its name and
    // take writes.
    if (fMasterValue == null) fMasterValue = createNullValue();
    return fMasterValue;
  }

  /** The value to write in (the master value: no node here is a layer over another). */
  public IValueSrcContent<?> getWritableValue(boolean pForContent) {
    return getMasterValue();
  }

  /** The value holding the content of the node. */
  public IValueSrcContent<?> getDefaultContentBody() {
    return getWritableValue(true);
  }

  protected IValueSrcContent createNullValue() {
    return new ValueSrcContent(null);
  }

  public boolean isNew() {
    IRecordStruct<?> vRec = getMasterValue().getMainRecord();
    // A record with a temporary identity also counts as new.
    return vRec == null || !vRec.getIdentity().isPersistent();
  }

  public ORID getRidMaster() {
    IRecordStruct<?> vRec = getMasterValue().getMainRecord();
    return vRec != null ? vRec.getIdentity() : null;
  }

  public ORID getRidWritable() {
    IRecordStruct<?> vRec = getWritableValue(false).getMainRecord();
    return vRec != null ? vRec.getIdentity() : null;
  }

  public ISrcNode getNodeLnkParent() {
    return fParent;
  }

  public StatelessSrcNode setNodeLnkParent(ISrcNode pParent) {
    fParent = pParent;
    return this;
  }

  /** The root of the tree of this node. */
  public StatelessSrcNode getWspRoot() {
    StatelessSrcNode vNode = this;
    while (vNode.fParent instanceof StatelessSrcNode) vNode = (StatelessSrcNode) vNode.fParent;
    return vNode;
  }

  /** Gives this node the URI pUri whatever its parents. */
  public void forceSrcUri(String pUri) {
    fForcedUri = pUri;
  }

  @Override
  public String getSrcUri() {
    if (fForcedUri != null) return fForcedUri;
    // A node with no parent is a root with the empty URI. Its child "a" gives "/a", and that
    // child's child "b" gives "/a/b".
    if (fParent == null) return "";
    return fParent.getSrcUri() + "/" + getContentName();
  }

  @Override
  public String getContentName() {
    String vName = getMasterValue().getContentName();
    // A missing name reads as empty, never null, so URIs never contain "null".
    return vName != null ? vName : "";
  }

  @Override
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    // The aspect is matched by identity with the shared definition.
    if (pDefinition == STATELESSSRCNODE_ASPECT_TYPE) return (T) this;
    return super.getAspect(pDefinition);
  }

  public <T> T getAdapted(Class<T> pInterface) {
    return pInterface.isInstance(this) ? pInterface.cast(this) : null;
  }

  @Override
  public int getContentStatus() {
    // The status is -1 for an absent node. Elsewhere in this class, 1 is read as a file and 2 as a
    // folder.
    return isNew() ? -1 : getMasterValue().getContentStatus();
  }

  @Override
  public long getContentSize() {
    IBlob vContent = getContentStatus() == 1 ? getDefaultContentBody().getContent() : null;
    // The size is -1 when the node is not a file or has no blob.
    return vContent != null ? vContent.getLength() : -1;
  }

  @Override
  public long getLastModif() {
    return isNew() ? -1 : getMasterValue().getLastModif();
  }

  /** The last modification of the node itself. */
  public long getLastModifNode() {
    return isNew() ? -1 : getMasterValue().getLastModif();
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    IBlob vContent = getContentStatus() == 1 ? getDefaultContentBody().getContent() : null;
    if (vContent == null) throw new ScException("Source '" + getSrcUri() + "' is not a file.");
    return vContent.getInputStream(true);
  }

  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChilds) {
    if (pListToAppend == null) pListToAppend = new ArrayList<>();
    // An absent node lists nothing, and the given list is returned unchanged.
    Map<String, IValueLink> vChildren = isNew() ? null : getMasterValue().getChildrenLinkMap();
    if (vChildren == null) return pListToAppend;
    for (Map.Entry<String, IValueLink> vChild : vChildren.entrySet()) {
      // A status of 1 or 2 keeps only the children with that status, and children whose record is
      // gone are skipped. Any other status lists all names.
      if (pStatusChilds == 1 || pStatusChilds == 2) {
        IRecordStruct<?> vRec = vChild.getValue().getLinked();
        if (vRec == null || ((IValueSrcContent<?>) vRec.getValue()).getContentStatus() != pStatusChilds) continue;
      }
      pListToAppend.add(vChild.getKey());
    }
    return pListToAppend;
  }

  @Override
  public ISrcNode findNodeChild(String pName) {
    Map<String, IValueLink> vChildren = isNew() ? null : getMasterValue().getChildrenLinkMap();
    IValueLink vLink = vChildren != null ? vChildren.get(pName) : null;
    IRecordStruct<?> vRec = vLink != null ? vLink.getLinked() : null;
    StatelessSrcNode vChild;
    if (vRec != null && vRec.getValue() instanceof IValueSrcContent) {
      // A child is rebuilt from its record value on each call; nothing is cached.
      vChild = fWspDef.createStatelessSrcContentFromValue((IValueSrcContent<?>) vRec.getValue());
    } else {
      // A missing child still gives a new node named pName, so it can be created through that
      // node.
      vChild = fWspDef.createStatelessSrcContentFromValue(null);
      vChild.getMasterValue().setContentName(pName);
    }
    return vChild.setNodeLnkParent(this);
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) {
    String vUri = getSrcUri();
    if (pUri.equals(vUri)) return this;
    // A URI outside this subtree makes the search climb to the parent, and above the root it gives
    // ISrcNode.NULL. The '/' check keeps "/ab" from matching under "/a".
    if (!(pUri.startsWith(vUri) && pUri.length() > vUri.length() && pUri.charAt(vUri.length()) == '/')) {
      return fParent != null ? fParent.findNodeByUri(pUri) : ISrcNode.NULL;
    }
    ISrcNode vNode = this;
    // The walk goes one name at a time. For example, "/a/b/c" from "/a" asks for child "b", then
    // "c". Missing steps give new nodes.
    for (String vName : pUri.substring(vUri.length() + 1).split("/")) vNode = vNode.findNodeChild(vName);
    return vNode;
  }

  // Writes, through the workspace definition

  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    return new ByteArrayOutputStream() {
      boolean fClosed;

      @Override
      public void close() throws IOException {
        // Closing twice still writes only once.
        if (fClosed) return;
        fClosed = true;
        // The content is stored only on close. Nothing written before the close reaches the
        // database.
        xWrite(toByteArray());
      }
    };
  }

  /** Writes the content pContent (read to its end) as the content of this file. */
  public void writeFrom(IBlob pContent) throws Exception {
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    // A null blob writes an empty file.
    if (pContent != null) pContent.writeIn(vOut);
    xWrite(vOut.toByteArray());
  }

  protected void xWrite(byte[] pContent) {
    fWspDef.writeNode(this, pContent);
    // The node reloads so it sees the record just written; a new node now has one.
    xReload();
  }

  @Override
  public void createAsFile() throws Exception {
    // An existing file keeps its content.
    if (getContentStatus() != 1) xWrite(new byte[0]);
  }

  @Override
  public void createAsFolder() throws Exception {
    // URIs under "/~" are never created here. The node must already be a folder, or this throws.
    if (getSrcUri().startsWith("/~")) {
      if (getContentStatus() != 2) throw new ScException("Source '" + getSrcUri() + "' can not be created.");
      return;
    }
    fWspDef.mkdir(getSrcUri());
    xReload();
  }

  @Override
  public boolean removeSrc() throws Exception {
    return removeSrcByDelete();
  }

  /** Deletes the records of this node and of its descendants. */
  public boolean removeSrcByDelete() {
    String vName = getMasterValue().getContentName();
    boolean vResult = fWspDef.removeNode(this);
    // The node stays usable as an absent node with the same name, so its URI does not change.
    fMasterValue = createNullValue();
    fMasterValue.setContentName(vName);
    return vResult;
  }

  public void moveFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    SrcFeatureCopyMove.copyByStreams(pFrom, this, pIfTargetExist);
    // The copy happens first and the source is removed after it. A failed copy throws before the
    // source is removed.
    pFrom.removeSrc();
  }

  /** Takes this node out of its tree; it stays reachable by its scId. */
  public StatelessSrcNode moveToAir() {
    fWspDef.moveToAir(this);
    return this;
  }

  /** Saves the record of this node (created if the node is new), its last modification set now if pTouch. */
  public void save(boolean pTouch) {
    fWspDef.saveNode(this, pTouch);
  }

  /** Saves the extensions of this node (same as {@link #save}). */
  public void saveExtensions(boolean pTouch) {
    save(pTouch);
  }

  /** Reads the value of this node again from the database. */
  protected void xReload() {
    // A persisted node reloads by RID. A new node reloads by URI, which picks up a record just
    // created there.
    ORID vRid = isNew() ? null : getRidMaster();
    IValue<?> vValue = vRid != null ? fWspDef.loadValue(vRid) : fWspDef.loadNodeValue(getSrcUri());
    // A value that is not a content value leaves none, and the next read creates an empty one.
    fMasterValue = vValue instanceof IValueSrcContent ? (IValueSrcContent) vValue : null;
  }
}

package eu.velvevo.wspodb.wsp;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.util.SrcNodeOneShot;
import com.velvevo.m.bdp.item.fs.HWorkspaceFs;
import eu.velvevo.orient.recordstruct.lib.link.ValueLinkProps;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueString;
import eu.velvevo.wspodb.struct.lib.ValueItemLinks;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.engine.Database;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.wspodb.struct.lib.ValueSrcContent;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.map.ValueDictionary;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.repos.wsptype.WspType;
import eu.velvevo.wsp.repos.wsptype.WspTypeContentHandler;
import eu.velvevo.wspodb.config.WspOdbSchema;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.manager.scid.ScIdFactoryMgr;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeId;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.wsp.src.OdbAirSrcNode;
import eu.velvevo.wspodb.wsp.src.OdbExternalSrcNode;
import eu.velvevo.wspodb.wsp.src.OdbHistorySrcNode;
import eu.velvevo.wspodb.struct.IValueSrcContentId;
import eu.velvevo.wspodb.struct.lib.ValueWsp;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.wspodb.wsp.src.OdbWspSrcNodeAbstract;
import eu.velvevo.wspodb.struct.lib.histovers.ValueHistoRoot;
import com.velvevo.m.bdp.item.UriEventType;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import eu.velvevo.orient.IDbDriver;
import java.util.HashMap;
import eu.velvevo.wspodb.wsp.act.OdbWspSrcAnnot;
import eu.velvevo.wspodb.wsp.src.OdbLiveSrcNode;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A workspace of an {@link OdbWspProvider}: its root record (scId: its code, wsp: its title, alias
 * and properties ({@link ValueWsp}), meta: the reference of its workspace type, air: its air items) and the index, by URI, of the records of its nodes (nm: name, scId: its id
 * from the ScIdFactory manager of the database when it has one, st: 1 file / 2 folder, lm: last modification, data: the content in base 64, ch: links to the children, itemLinks: links to the nodes its refUri attributes name). Writing a file that had a content keeps that content
 * in a record of the history (wsp, uri, lm, data).
 */
public class OdbWspDefinition implements IWspDefinition {

  /** A node of the index. */
  protected static class Entry {
    /**
     * Cache of a node record. fSize is the decoded length of its data, 0 when there is none.
     */
    ORID fRid;
    int fStatus;
    long fLastModif;
    long fSize;
    String fScId;
  }

  protected final OdbWspProvider fProvider;
  protected final ORID fRid;
  protected final String fCode;
  protected final String fTitle;
  protected final String fAlias;
  /**
   * Sorted by URI, so the nodes below u are the keys from u + "/" (inclusive) to u + "0"
   * (exclusive), '0' being the character after '/'. For "/a" this holds "/a/b" and "/a/b/c" but
   * not "/ab".
   */
  protected final TreeMap<String, Entry> fNodes = new TreeMap<>();
  /**
   * Reverse of fNodes. The root record is not in it; findUriByRid maps it to "".
   */
  protected final Map<ORID, String> fUrisByRid = new HashMap<>();
  /**
   * Entries are not removed with their nodes; findUriByScId checks each one against fNodes.
   */
  protected final Map<String, String> fUrisByScId = new HashMap<>();
  protected final Map<String, ORID> fAirByScId = new HashMap<>();
  /**
   * Last modification of the root, returned by getLastModif("").
   */
  protected long fRootLastModif = -1;

  public OdbWspDefinition(OdbWspProvider pProvider, ORID pRid, String pCode, ValueWsp pWsp) {
    fProvider = pProvider;
    fRid = pRid;
    fCode = pCode;
    // An empty title counts as no title.
    fTitle = pWsp != null && !pWsp.getTitle().isEmpty() ? pWsp.getTitle() : null;
    fAlias = pWsp != null ? pWsp.getAlias() : null;
  }

  @Override
  public String getWspCode() {
    return fCode;
  }

  @Override
  public String getWspAliasCode() {
    return fAlias;
  }

  /** The items of a public workspace are reached from the other workspaces ("/~ext/<scId>/<name>"). */
  public boolean isPublicWsp() {
    return xResolve(WspFeature.publicWsp);
  }

  /** The workspace reaches the items of the public workspaces. */
  public boolean isExtIt() {
    return xResolve(WspFeature.extIt);
  }

  protected boolean xResolve(WspFeature pFeature) {
    // The wsp extension is loaded at each call, so a change of features is seen at once. Without a
    // repository or universe, null extension points are passed.
    ValueWsp vWsp = fProvider.callInDb(pDb -> ((ValueSrcContent) pDb.loadValue(fRid)).getExtension(WspOdbTypes.WSP));
    if (vWsp == null) return false;
    IRepository vRepos = fProvider.getRepository();
    return pFeature.resolveWspFeature(vRepos != null && vRepos.getUniverse() != null ? vRepos.getUniverse().getExtPoints() : null, vWsp);
  }

  @Override
  public String getWspTitle() {
    return fTitle;
  }

  @Override
  public OdbWspProvider getWspProvider() {
    return fProvider;
  }

  @Override
  public boolean isIdAware() {
    return false;
  }

  @Override
  public void readWspMeta(WspTypeContentHandler pHandler) throws Exception {
    // Read through the database on each call, not cached.
    String vMeta = fProvider.callInDb(pDb -> OdbWspProvider.str(OdbWspProvider.dict(pDb.load(fRid)), "meta"));
    if (vMeta == null) throw new ScException("Workspace '" + fCode + "' has no workspace type.");
    parseWspMeta(pHandler, vMeta);
  }

  /** Reads the meta pMeta of a workspace (its workspace type, as written in the database) with pHandler. */
  public static WspType parseWspMeta(WspTypeContentHandler pHandler, String pMeta) throws Exception {
    // The byte length, not the character count, is passed as the size.
    byte[] vBytes = pMeta.getBytes(StandardCharsets.UTF_8);
    return WspType.parse(pHandler, new SrcNodeOneShot(new ByteArrayInputStream(vBytes), vBytes.length, -1, "text/xml"));
  }

  @Override
  public void writeWspMeta(WspType pWspType) throws Exception {
    // Stored wrapped in <wsp>, the form parseWspMeta reads.
    StringBuilder vBuf = new StringBuilder("<wsp>");
    pWspType.writeRef(vBuf);
    vBuf.append("</wsp>");
    fProvider.callInDb(pDb -> {
      IRecordStruct<ValueDictionary<IValue<?>>> vRec = pDb.load(fRid);
      vRec.getValue().putPojo("meta", vBuf.toString());
      return pDb.save(vRec);
    });
  }

  @Override
  public ISrcNode getSrcRootContent() {
    return new OdbLiveSrcNode(this, "");
  }

  /** The node of pUri. */
  public OdbWspSrcNodeAbstract createWspSrcNode(String pUri) {
    // Special URIs are recognised by prefix. Any other URI, "" included, is a live node of the
    // tree.
    if (pUri.startsWith("/~annot/")) return new OdbWspSrcAnnot(this, pUri);
    if (pUri.startsWith("/~history/")) return new OdbHistorySrcNode(this, pUri);
    if (pUri.startsWith("/~air/")) return new OdbAirSrcNode(this, pUri);
    if (pUri.startsWith("/~ext/")) return new OdbExternalSrcNode(this, pUri);
    return new OdbLiveSrcNode(this, pUri);
  }

  public IDbDriver getDbDriver() {
    return fProvider.getDbDriver();
  }

  /** The root record of this workspace. */
  public ORID getWspRid() {
    return fRid;
  }

  /** The record of this workspace that the nodes of its tree belong to (its root record). */
  public ORID getWspMasterRid() {
    return getWspRid();
  }

  /** The scId of a public src id (the id value itself: scIds are not hidden here). */
  public String getScIdFromPublicSrcId(String pSrcId) {
    return SrcFeatureIds.extractIdValueFromSrcId(pSrcId);
  }

  public StatelessSrcNode createStatelessSrcContentFromValue(IValueSrcContent<?> pValue) {
    return new StatelessSrcNodeId(pValue, this);
  }

  /** The node of the value pValue of the root record of a workspace. */
  public StatelessSrcNode createStatelessSrcContentFromMaster(IValueSrcContent<?> pValue) {
    return createStatelessSrcContentFromValue(pValue);
  }

  /** The stateless node of the root of this workspace. */
  public StatelessSrcNode getStatelessRoot() {
    return createStatelessSrcContentFromMaster(fProvider.callInDb(pDb -> (IValueSrcContent<?>) pDb.loadValue(fRid)));
  }

  /** The URI of the node of record pRid, null if it is not a node of this tree. */
  public synchronized String findUriByRid(ORID pRid) {
    return pRid.equals(fRid) ? "" : fUrisByRid.get(pRid);
  }

  /** The value of the record pRid. */
  public IValue<?> loadValue(ORID pRid) {
    return fProvider.callInDb(pDb -> pDb.loadValue(pRid));
  }

  /** The value of the record of the node pUri, null if absent. */
  public IValue<?> loadNodeValue(String pUri) {
    ORID vRid;
    // Only the lookup holds the lock; the record is loaded outside it.
    synchronized (this) {
      Entry vEntry = pUri.isEmpty() ? null : fNodes.get(pUri);
      vRid = pUri.isEmpty() ? fRid : vEntry != null ? vEntry.fRid : null;
    }
    return vRid != null ? loadValue(vRid) : null;
  }

  /** Saves the record of pNode (a new node is created at its URI), its last modification set now if pTouch. */
  public synchronized void saveNode(StatelessSrcNode pNode, boolean pTouch) {
    IValueSrcContent<?> vValue = pNode.getMasterValue();
    // Touched before saving, so the new lm and last user are saved with the record.
    if (pTouch) xTouch((ValueSrcContent) vValue, System.currentTimeMillis());
    fProvider.callInDb(pDb -> {
      IRecordStruct<?> vRec = vValue.getMainRecord();
      if (vRec != null) {
        pDb.save(vRec);
      } else {
        // A value without a main record gets a new record in CLUSTER_SRC. It is linked to no
        // parent here.
        IRecordStruct<ValueSrcContent> vNew = pDb.newRecord(OdbWspProvider.CLUSTER_SRC);
        vNew.setValue((ValueSrcContent) vValue);
        vValue.setOwner(vNew);
        pDb.save(vNew);
      }
      return null;
    });
    String vUri = pNode.getSrcUri();
    // Only a URI already indexed is re-indexed, refreshing its status, lm, size and scId.
    if (fNodes.containsKey(vUri)) xIndex(vUri, fNodes.get(vUri).fRid, (ValueSrcContent) vValue);
  }

  /** Takes pNode out of the tree: it becomes an air item of this workspace, reachable by its scId ("/~air/<scId>/<name>"). */
  public void moveToAir(StatelessSrcNode pNode) {
    String vUri = pNode.getSrcUri();
    // The root and nodes without an id stay in the tree.
    if (vUri.isEmpty() || !(pNode instanceof StatelessSrcNodeId)) return;
    synchronized (this) {
      if (getStatus(vUri) < 0) return;
      ((StatelessSrcNodeId) pNode).getPhysicScId(true);
      // The key list is copied because removing from fNodes alters the subMap view. Only the index
      // forgets the sub-tree; its records stay linked below the moved node.
      for (String vSub : new ArrayList<>(fNodes.subMap(vUri + "/", vUri + "0").keySet())) fUrisByRid.remove(fNodes.remove(vSub).fRid);
      fUrisByRid.remove(fNodes.remove(vUri).fRid);
      // Unlinks the node from its parent record and touches the parent.
      xUnlinkFromParent(vUri);
      fProvider.callInDb(pDb -> {
        addAirNode(pDb, (IValueSrcContentId<?>) pNode.getMasterValue());
        return null;
      });
    }
    pNode.setNodeLnkParent(null);
  }

  /** A new air item pName of this workspace: a file of content pContent, a folder if null; its URI "/~air/<scId>/<name>". */
  public String createAirNode(String pName, byte[] pContent) {
    // One segment only. A leading "~" is refused, as special URIs such as "/~air/" start with it.
    if (pName == null || pName.isEmpty() || pName.contains("/") || pName.startsWith("~") || pName.equals(".") || pName.equals("..")) throw new ScException("Invalid name: " + pName);
    // Air items are found by scId, so a database without an scId factory cannot hold them.
    if (getDbDriver().getManager(WspOdbSchema.MGRKEY_SCIDFACTORY) == null) throw new ScException("No scIds in this database: no air items.");
    return fProvider.callInDb(pDb -> {
      // The record, its content and the air link of the root are committed together. A
      // RuntimeException rolls all of them back.
      pDb.begin();
      try {
        ValueSrcContent vValue = xNewRecord(pDb, pName, pContent != null ? 1 : 2).getValue();
        xTouch(vValue, System.currentTimeMillis());
        if (pContent != null) vValue.putPojo("data", Base64.getEncoder().encodeToString(pContent));
        pDb.save(vValue.getMainRecord());
        addAirNode(pDb, vValue);
        pDb.commit();
        return OdbAirSrcNode.buildSpecialSrcUriAirItem(vValue);
      } catch (RuntimeException e) {
        pDb.rollback();
        throw e;
      }
    });
  }

  /** Indexes the air items of the root pRoot. */
  @SuppressWarnings("unchecked")
  synchronized void xIndexAir(ValueSrcContent pRoot) {
    IValue<?> vAir = pRoot.get(ValueSrcContent.KEY_AIR);
    if (vAir instanceof Map) {
      // The ids are copied, so the index does not share the link's ORID object.
      for (Map.Entry<String, IValueLink> vEntry : ((Map<String, IValueLink>) vAir).entrySet()) fAirByScId.put(vEntry.getKey(), vEntry.getValue().getLinkedId().copy());
    }
  }

  /** Makes the node pValue (saved) an air item of this workspace. */
  public synchronized void addAirNode(IDatabase pDb, IValueSrcContentId<?> pValue) {
    IRecordStruct<ValueSrcContent> vRoot = pDb.load(fRid);
    ValueDictionary<IValueLink> vAir = vRoot.getValue().getOrCreateLinks(ValueSrcContent.KEY_AIR);
    ORID vRid = pValue.getMainRecord().getIdentity();
    // Keyed by public scId; an air item of the same scId is replaced.
    vAir.put(pValue.getPublicScId(), TypesBase.LINK.toValue(vRid, vAir));
    pDb.save(vRoot);
    fAirByScId.put(pValue.getPublicScId(), vRid);
  }

  /** The air item of scId pScId, its parent the root of this workspace as "/~air/<scId>"; null if none. */
  public StatelessSrcNode findAirNode(String pScId) {
    ORID vRid;
    synchronized (this) {
      vRid = fAirByScId.get(pScId);
    }
    if (vRid == null) return null;
    return fProvider.callInDb(pDb -> {
      IValue<?> vValue = pDb.loadValue(vRid);
      // A record that is gone or not a content gives null.
      if (!(vValue instanceof IValueSrcContent)) return null;
      StatelessSrcNode vRoot = createStatelessSrcContentFromMaster((IValueSrcContent<?>) pDb.loadValue(fRid));
      // The root is given the URI "/~air/<scId>", so the item's URI becomes "/~air/<scId>/<name>".
      vRoot.forceSrcUri("/~air/" + pScId);
      return createStatelessSrcContentFromValue((IValueSrcContent<?>) vValue).setNodeLnkParent(vRoot);
    });
  }

  /** The proxy, among the air items of this workspace, of the node of record pRid; null if none. */
  public IValueSrcContentId<?> findProxy(IDatabase pDb, ORID pRid) {
    List<ORID> vRids;
    synchronized (this) {
      // The ids are copied under the lock and the records loaded outside it. Every air item is
      // loaded until the proxy is found.
      vRids = new ArrayList<>(fAirByScId.values());
    }
    for (ORID vRid : vRids) {
      IValue<?> vValue = pDb.loadValue(vRid);
      IValueLink vProxy = vValue instanceof ValueSrcContent ? ((ValueSrcContent) vValue).getExtension(WspOdbTypes.PROXY) : null;
      if (vProxy != null && pRid.equals(vProxy.getLinkedId())) return (ValueSrcContent) vValue;
    }
    return null;
  }

  /** Writes pContent as the content of the file pNode: by its URI in the tree, else in its record (an air item). */
  public synchronized void writeNode(StatelessSrcNode pNode, byte[] pContent) {
    // A new node has no record yet; its URI is used instead.
    ORID vRid = pNode.isNew() ? null : pNode.getRidMaster();
    String vUri = vRid != null ? findUriByRid(vRid) : pNode.getSrcUri();
    // URIs starting with "/~" (air, history, ext, annot) are not in the tree. Their content goes
    // straight into the record.
    if (vUri != null && !vUri.startsWith("/~")) {
      write(vUri, pContent);
      return;
    }
    if (vRid == null) throw new ScException("Source '" + pNode.getSrcUri() + "' can not be created.");
    fProvider.callInDb(pDb -> {
      IRecordStruct<ValueSrcContent> vRec = pDb.load(vRid);
      xKeepInHistory(pDb, vRec);
      // lm is strictly later than before: with a stored 1000 and a clock at 990 it becomes 1001.
      xTouch(vRec.getValue(), Math.max(System.currentTimeMillis(), vRec.getValue().getLastModif() + 1));
      vRec.getValue().putPojo("data", Base64.getEncoder().encodeToString(pContent));
      return pDb.save(vRec);
    });
  }

  /** Deletes pNode: by its URI in the tree, else its record and those below it (an air item is dropped from the air, a node below it from its folder). */
  public synchronized boolean removeNode(StatelessSrcNode pNode) {
    // A new node has nothing saved to delete.
    if (pNode.isNew()) return false;
    String vUri = findUriByRid(pNode.getRidMaster());
    if (vUri != null) return remove(vUri);
    fProvider.callInDb(pDb -> {
      xDeleteRecords(pDb, pNode.getMasterValue());
      String vScId = pNode.getMasterValue() instanceof IValueSrcContentId ? ((IValueSrcContentId<?>) pNode.getMasterValue()).getPublicScId() : null;
      // An air item is dropped from the root's air links. A node below an air item is unlinked
      // from its parent record, unless that parent is the root.
      if (vScId != null && fAirByScId.remove(vScId) != null) {
        IRecordStruct<ValueSrcContent> vRoot = pDb.load(fRid);
        vRoot.getValue().getOrCreateLinks(ValueSrcContent.KEY_AIR).remove(vScId);
        pDb.save(vRoot);
      } else if (pNode.getNodeLnkParent() instanceof StatelessSrcNode vParent && !vParent.isNew() && !fRid.equals(vParent.getRidMaster())) {
        IRecordStruct<ValueSrcContent> vParentRec = pDb.load(vParent.getRidMaster());
        vParentRec.getValue().getOrCreateChildren().remove(pNode.getContentName());
        pDb.save(vParentRec);
      }
      return null;
    });
    return true;
  }

  protected void xDeleteRecords(IDatabase pDb, IValueSrcContent<?> pValue) {
    // Depth first: the records below are deleted before the node's own.
    Map<String, IValueLink> vChildren = pValue.getChildrenLinkMap();
    if (vChildren != null) {
      for (IValueLink vLink : vChildren.values()) {
        IRecordStruct<?> vRec = vLink.getLinked();
        if (vRec != null && vRec.getValue() instanceof IValueSrcContent) xDeleteRecords(pDb, (IValueSrcContent<?>) vRec.getValue());
      }
    }
    pDb.delete(pDb.load(pValue.getMainRecord().getIdentity()));
  }

  /** No changes wait here for a commit: the nodes are saved at once; null. */
  public StatelessSrcNode getPendingSession(OdbWspSrcNodeAbstract pNode) {
    return null;
  }

  /** Tells the repository that pFrom moved to pTo in this workspace. */
  public void dispatchSrcMoveIntraWsp(ISrcNode pFrom, ISrcNode pTo, boolean pAfterCommit) {
    if (fProvider.getRepository() != null) fProvider.getRepository().dispatchExternalEvent(new SrcMovedEvt(fCode, pFrom.getSrcUri(), pTo.getSrcUri()));
  }

  /** Unlinks pUri from its parent, whose last modification is set now. */
  protected void xUnlinkFromParent(String pUri) {
    // The parent of "/a/b" is "/a"; that of "/a" is "", the root.
    String vParent = pUri.substring(0, pUri.lastIndexOf('/'));
    // Strictly later than the parent's previous lm, as in writeNode.
    long vNow = Math.max(System.currentTimeMillis(), getLastModif(vParent) + 1);
    fProvider.callInDb(pDb -> {
      IRecordStruct<ValueSrcContent> vParentRec = pDb.load(vParent.isEmpty() ? fRid : fNodes.get(vParent).fRid);
      vParentRec.getValue().getOrCreateChildren().remove(pUri.substring(pUri.lastIndexOf('/') + 1));
      xTouch(vParentRec.getValue(), vNow);
      return pDb.save(vParentRec);
    });
    if (vParent.isEmpty()) fRootLastModif = vNow;
    else fNodes.get(vParent).fLastModif = vNow;
  }

  /** The nodes of the history of the file pUri (its earlier contents), the latest last. */
  public List<ISrcNode> listHistory(String pUri) {
    List<ISrcNode> vResult = new ArrayList<>();
    IValue<?> vLive = loadNodeValue(pUri);
    ValueHistoRoot vRoot = vLive instanceof ValueSrcContent ? ((ValueSrcContent) vLive).getExtension(WspOdbTypes.HISTO_ROOT) : null;
    // The chain runs from the newest entry to older ones through LINK_OLDER_HISTO.
    IValueLink vLink = vRoot != null ? vRoot.getOlderEntry() : null;
    fProvider.callInDb(pDb -> {
      // Stops at a missing or invalid link or at an entry that cannot be loaded.
      for (IValueLink vL = vLink; vL != null && vL.getLinkedId() != null && vL.getLinkedId().isValid();) {
        IValueSrcContent<?> vEntry = pDb.loadValue(vL.getLinkedId());
        if (vEntry == null) break;
        StringBuilder vUri = new StringBuilder("/~history/");
        // Gives "/~history/<live rid>/<entry rid>/<name>".
        OdbWspSrcNodeAbstract.appendRidToUri(vUri, vLive.getMainRecord().getIdentity());
        OdbWspSrcNodeAbstract.appendRidToUri(vUri.append('/'), vL.getLinkedId());
        // Inserting at 0 turns the newest-first walk into a list with the latest last.
        vResult.add(0, createWspSrcNode(vUri.append('/').append(vEntry.getContentName()).toString()));
        vL = vEntry.getExtension(WspOdbTypes.LINK_OLDER_HISTO);
      }
      return null;
    });
    return vResult;
  }

  /** Tells the repository that the node pNode changed (its content if pContentChanged, else its meta), by pUpdate. */
  public void dispatchSrcContentChanged(ISrcNode pNode, Object pUpdate, boolean pContentChanged) {
    if (fProvider.getRepository() == null) return;
    fProvider.getRepository().dispatchExternalEvent(new SrcChangedEvt(fCode, pContentChanged ? WspExtEvtType.srcContentChanged : WspExtEvtType.srcMetaChanged,
        pNode.getSrcUri(), pContentChanged ? UriEventType.updated : UriEventType.metaUpdated));
  }

  // Nodes

  /** Indexes the nodes below pNode (at pUri), read through the links to the children. */
  void xIndexChildren(IDatabase pDb, String pUri, ValueSrcContent pNode) {
    Map<String, IValueLink> vChildren = pNode.getChildrenLinkMap();
    if (vChildren == null) return;
    for (Map.Entry<String, IValueLink> vChild : vChildren.entrySet()) {
      IRecordStruct<?> vRec = vChild.getValue().getLinked();
      // A child whose record is not loaded or not a content is skipped together with its sub-tree.
      if (vRec == null || !(vRec.getValue() instanceof ValueSrcContent)) continue;
      ValueSrcContent vValue = (ValueSrcContent) vRec.getValue();
      String vUri = pUri + "/" + vChild.getKey();
      // The id is copied before it is kept in the index.
      xIndex(vUri, vRec.getIdentity().copy(), vValue);
      xIndexChildren(pDb, vUri, vValue);
    }
  }

  void xIndex(String pUri, ORID pRid, Map<String, IValue<?>> pDict) {
    Entry vEntry = new Entry();
    vEntry.fRid = pRid;
    // An existing entry of pUri is replaced. The size is the decoded length: 8 Base64 characters
    // without padding give 6 bytes.
    vEntry.fStatus = (int) OdbWspProvider.lng(pDict, "st");
    vEntry.fLastModif = OdbWspProvider.lng(pDict, "lm");
    String vData = OdbWspProvider.str(pDict, "data");
    vEntry.fSize = vData != null ? Base64.getDecoder().decode(vData).length : 0;
    fNodes.put(pUri, vEntry);
    fUrisByRid.put(pRid.copy(), pUri);
    String vScId = pDict instanceof ValueSrcContent ? ((ValueSrcContent) pDict).getPublicScId() : null;
    vEntry.fScId = vScId;
    // An older URI of the same scId is overwritten.
    if (vScId != null) fUrisByScId.put(vScId, pUri);
  }

  /** The URI of the node of scId pScId in this tree, null if none. */
  public synchronized String findUriByScId(String pScId) {
    String vUri = fUrisByScId.get(pScId);
    Entry vEntry = vUri != null ? fNodes.get(vUri) : null;
    // null when the node at that URI is gone or now holds another scId.
    return vEntry != null && pScId.equals(vEntry.fScId) ? vUri : null;
  }

  public synchronized int getStatus(String pUri) {
    // The root is always a folder.
    if (pUri.isEmpty()) return 2;
    Entry vEntry = fNodes.get(pUri);
    return vEntry != null ? vEntry.fStatus : -1;
  }

  public synchronized long getLastModif(String pUri) {
    if (pUri.isEmpty()) return fRootLastModif;
    Entry vEntry = fNodes.get(pUri);
    return vEntry != null ? vEntry.fLastModif : -1;
  }

  public synchronized long getSize(String pUri) {
    Entry vEntry = fNodes.get(pUri);
    // -1 for folders and absent URIs.
    return vEntry != null && vEntry.fStatus == 1 ? vEntry.fSize : -1;
  }

  /** Names of the children of pUri (pStatus 1: files only, 2: folders only, otherwise all), sorted. */
  public synchronized List<String> listChildren(String pUri, int pStatus, List<String> pList) {
    if (pList == null) pList = new ArrayList<>();
    String vPrefix = pUri + "/";
    // Same bounds as for fNodes; for "" the range runs from "/" to "0". The '/' test below keeps
    // the direct children only.
    for (Map.Entry<String, Entry> vNode : fNodes.subMap(vPrefix, pUri + "0").entrySet()) {
      String vName = vNode.getKey().substring(vPrefix.length());
      if (vName.indexOf('/') >= 0) continue;
      if ((pStatus == 1 || pStatus == 2) && vNode.getValue().fStatus != pStatus) continue;
      pList.add(vName);
    }
    return pList;
  }

  public byte[] read(String pUri) throws Exception {
    ORID vRid;
    synchronized (this) {
      Entry vEntry = fNodes.get(pUri);
      // Folders and absent URIs throw.
      if (vEntry == null || vEntry.fStatus != 1) throw new ScException("Source '" + pUri + "' is not a file.");
      vRid = vEntry.fRid;
    }
    String vData = fProvider.callInDb(pDb -> OdbWspProvider.str(OdbWspProvider.dict(pDb.load(vRid)), "data"));
    // A file without data reads as empty.
    return vData != null ? Base64.getDecoder().decode(vData) : new byte[0];
  }

  /** Writes pContent as the file pUri (its parent folders are created), keeping its former content in the history. */
  public synchronized void write(String pUri, byte[] pContent) {
    xCheckUri(pUri);
    Entry vEntry = fNodes.get(pUri);
    // An existing folder cannot be overwritten; an absent file is created.
    if (vEntry != null && vEntry.fStatus == 2) throw new ScException("Source '" + pUri + "' is a folder, not a file.");
    // Parents are created first, so xNewNodeRecord finds the parent in fNodes.
    xMkParent(pUri);
    // Strictly later than the old lm: 1000 stored with a clock at 990 gives 1001. A new file takes
    // the clock.
    long vNow = Math.max(System.currentTimeMillis(), vEntry != null ? vEntry.fLastModif + 1 : 0);
    String vData = Base64.getEncoder().encodeToString(pContent);
    fProvider.callInDb(pDb -> {
      IRecordStruct<ValueDictionary<IValue<?>>> vRec;
      if (vEntry != null) {
        vRec = pDb.load(vEntry.fRid);
        // The former content goes to the history before data is overwritten.
        xKeepInHistory(pDb, (IRecordStruct<ValueSrcContent>) (IRecordStruct) vRec);
      } else {
        vRec = xNewNodeRecord(pDb, pUri, 1);
      }
      xTouch((ValueSrcContent) vRec.getValue(), vNow);
      vRec.getValue().putPojo("data", vData);
      xSetLinks((ValueSrcContent) vRec.getValue(), pUri, pContent);
      // Indexed with the RID returned by the save. For a new record it may change at commit, which
      // xNewNodeRecord handles.
      xIndex(pUri, pDb.save(vRec).getIdentity(), vRec.getValue());
      return null;
    });
  }

  /** Keeps in pValue the links (ITEM_LINKS) of the content pContent of pUri to the nodes of this tree its refUri attributes name. */
  protected void xSetLinks(ValueSrcContent pValue, String pUri, byte[] pContent) {
    List<String[]> vRefs = HWorkspaceFs.xReadLinks(new SrcNodeOneShot(new ByteArrayInputStream(pContent), pContent.length, -1, "text/xml"));
    // Without references and without existing links, no extension is created. Otherwise the links
    // are rebuilt from scratch.
    if (vRefs.isEmpty() && pValue.getExtension(WspOdbTypes.ITEM_LINKS) == null) return;
    ValueItemLinks vLinks = pValue.getOrCreateExtension(WspOdbTypes.ITEM_LINKS);
    vLinks.clear();
    for (String[] vRef : vRefs) {
      Entry vTarget = fNodes.get(HWorkspaceFs.xResolveRef(pUri, vRef[1]));
      // References to nodes not in the tree, and repeated ones, are skipped: one link per local
      // reference.
      if (vTarget == null || vLinks.indexOfLocalRef(vRef[1], 0) >= 0) continue;
      ValueLinkProps<ValueString> vLink = WspOdbTypes.LINK_ITEM.toValue(vTarget.fRid, vLinks);
      vLink.setLinkProperties(new ValueString(vRef[1]));
      vLinks.add(vLink);
    }
    vLinks.setNeedRenameStream(!vLinks.isEmpty());
  }

  /**
   * Keeps the content of the live file pLive (if not empty) in a new entry of the history: a node
   * record of the cluster histo linked to its live node and to the former newest entry.
   */
  protected void xKeepInHistory(IDatabase pDb, IRecordStruct<ValueSrcContent> pLive) {
    ValueSrcContent vLive = pLive.getValue();
    String vOld = OdbWspProvider.str(vLive, "data");
    // A file without content gets no history entry.
    if (vOld == null || vOld.isEmpty()) return;
    IRecordStruct<ValueSrcContent> vHisto = pDb.newRecord(WspOdbSchema.CLUSTER_HISTO);
    ValueSrcContent vH = vHisto.setValue(new ValueSrcContent(vHisto));
    vH.setContentName(vLive.getContentName());
    // The entry keeps the live lm from before the caller touches the record.
    vH.putPojo("st", Long.valueOf(1));
    vH.putPojo("lm", Long.valueOf(vLive.getLastModif()));
    vH.putPojo("data", vOld);
    vH.putExtension(WspOdbTypes.LINK_LIVESRC, WspOdbTypes.LINK_LIVESRC.toValue(pLive.getIdentity(), vH));
    ValueHistoRoot vRoot = vLive.getOrCreateExtension(WspOdbTypes.HISTO_ROOT);
    // The new entry points to the former newest one, and the root then points to the new entry.
    if (vRoot.getLinkedId() != null && vRoot.getLinkedId().isValid()) {
      vH.putExtension(WspOdbTypes.LINK_OLDER_HISTO, WspOdbTypes.LINK_OLDER_HISTO.toValue(vRoot.getLinkedId(), vH));
    }
    pDb.save(vHisto);
    // Set after the entry is saved, so the identity is final. The live record is saved by the
    // caller.
    vRoot.setLinkedId(vHisto.getIdentity());
  }

  /** Sets the last modification of pValue at pTime, by the user of the thread. */
  protected static void xTouch(ValueSrcContent pValue, long pTime) {
    pValue.putPojo("lm", Long.valueOf(pTime));
    IUser vUser = ThreadUser.getUser();
    // Without a thread user, lm changes but the last user is kept.
    if (vUser != null) pValue.setLastUser(vUser.getAccount());
  }

  public synchronized void mkdir(String pUri) {
    // Nothing to do for the root or an existing folder. Missing parents are created top-down
    // through xMkParent: "/a/b" first makes "/a".
    if (pUri.isEmpty() || getStatus(pUri) == 2) return;
    xCheckUri(pUri);
    if (getStatus(pUri) == 1) throw new ScException("Source '" + pUri + "' is a file, not a folder.");
    xMkParent(pUri);
    fProvider.callInDb(pDb -> {
      IRecordStruct<ValueDictionary<IValue<?>>> vRec = xNewNodeRecord(pDb, pUri, 2);
      xTouch((ValueSrcContent) vRec.getValue(), System.currentTimeMillis());
      xIndex(pUri, pDb.save(vRec).getIdentity(), vRec.getValue());
      return null;
    });
  }

  /** Removes pUri and what is below it; false if it did not exist. */
  public synchronized boolean remove(String pUri) {
    // The root is never removed.
    if (getStatus(pUri) < 0 || pUri.isEmpty()) return false;
    // The sub-tree comes in URI order, then pUri. Only pUri is unlinked from its parent; the
    // others go with their deleted parent records.
    List<String> vUris = new ArrayList<>(fNodes.subMap(pUri + "/", pUri + "0").keySet());
    vUris.add(pUri);
    fProvider.callInDb(pDb -> {
      for (String vUri : vUris) {
        ORID vRid = fNodes.remove(vUri).fRid;
        fUrisByRid.remove(vRid);
        pDb.delete(pDb.load(vRid));
      }
      return null;
    });
    xUnlinkFromParent(pUri);
    return true;
  }

  /** A new node record pUri (saved), linked from the record of its parent. */
  protected IRecordStruct<ValueDictionary<IValue<?>>> xNewNodeRecord(IDatabase pDb, String pUri, int pStatus) {
    int vSlash = pUri.lastIndexOf('/');
    IRecordStruct<ValueSrcContent> vRec = xNewRecord(pDb, pUri.substring(vSlash + 1), pStatus);
    String vParent = pUri.substring(0, vSlash);
    // The parent must already be indexed; write and mkdir create it first.
    IRecordStruct<ValueSrcContent> vParentRec = pDb.load(vParent.isEmpty() ? fRid : fNodes.get(vParent).fRid);
    ValueDictionary<IValueLink> vChildren = vParentRec.getValue().getOrCreateChildren();
    vChildren.put(pUri.substring(vSlash + 1), TypesBase.LINK.toValue(vRec.getIdentity(), vChildren));
    pDb.save(vParentRec);
    // A RID made in a transaction is final at its commit only: the node is then found by it.
    ORID vTempRid = vRec.getIdentity().copy();
    ((Database) pDb).runWhenPersistent(vRec, () -> {
      // Runs when the record becomes persistent, later than this call, so it takes the lock
      // itself.
      synchronized (this) {
        fUrisByRid.remove(vTempRid);
        fUrisByRid.put(vRec.getIdentity().copy(), pUri);
      }
    });
    @SuppressWarnings({"unchecked", "rawtypes"})
    IRecordStruct<ValueDictionary<IValue<?>>> vResult = (IRecordStruct) vRec;
    return vResult;
  }

  /** A new node record pName (saved, with a scId if the database gives them), linked from no parent. */
  public IRecordStruct<ValueSrcContent> xNewRecord(IDatabase pDb, String pName, int pStatus) {
    IRecordStruct<ValueSrcContent> vRec = pDb.newRecord(OdbWspProvider.CLUSTER_SRC);
    ValueSrcContent vDict = vRec.setValue(new ValueSrcContent(vRec));
    vDict.putPojo("nm", pName);
    vDict.putPojo("st", Long.valueOf(pStatus));
    // An scId is given only when the database has an scId factory.
    ScIdFactoryMgr vScIds = fProvider.getDbDriver().getManager(WspOdbSchema.MGRKEY_SCIDFACTORY);
    if (vScIds != null) vDict.putExtension(WspOdbTypes.SCID, WspOdbTypes.SCID.toValue(vScIds.newScId(), vDict));
    // Saved unlinked; the caller links it to a parent or to the air.
    pDb.save(vRec);
    return vRec;
  }

  protected void xMkParent(String pUri) {
    // The parent of "/a" is "", which mkdir ignores.
    mkdir(pUri.substring(0, pUri.lastIndexOf('/')));
  }

  protected static void xCheckUri(String pUri) {
    // "/a/b" passes. "a", "/a/", "/a//b", "/a/../b" and "/a/." are refused. A segment starting
    // with "~" is not checked here.
    if (!pUri.startsWith("/") || pUri.endsWith("/") || pUri.contains("//") || pUri.contains("/./") || pUri.contains("/../")
        || pUri.endsWith("/.") || pUri.endsWith("/..")) {
      throw new ScException("Invalid source URI: " + pUri);
    }
  }
}
